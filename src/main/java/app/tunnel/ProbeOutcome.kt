package app.tunnel

/** Outcome of a probe or ping: [Reply], [NoReply], and the SOCKS client that ran it. */
interface ProbeOutcome
