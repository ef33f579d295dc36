package app.tunnel

/** Result of one ICMP probe: [Reply] or [NoReply], each with the elapsed time. */
interface ProbeOutcome
