#!/bin/sh
# Stand-in for libxray.so, the Xray core executable, which is not served as a package. It takes the
# core's command line (run -config FILE) and config and hands the work to Debian's v2ray (4.34),
# which runs VMess, VLESS and Trojan outbounds behind the SOCKS inbound. Xray's "raw" transport is
# v2ray's "tcp"; v2ray sniffs no "quic". What v2ray can't carry (REALITY, xhttp, httpupgrade) is reported on the log the way
# the core reports a config error, and the process exits. v2ray has no certificate pin either: the
# stand-in checks Xray's tlsSettings.pinnedPeerCertSha256 (the hex SHA-256 of the server certificate's
# DER form) against the server itself, and a match lets v2ray connect without its CA check, while a
# mismatch is the core's error on its log. v2ray's lines reach the app in the core's form: an access
# line's source after "from ", one space after its status, no "v2ray.com/core/" before a source
# file's path. v2ray runs in this process (exec), so the app's stop signal reaches it, and writes to a
# FIFO that the rewriting sed reads; sed ends when v2ray does. The host installs this file as
# <nativeLibraryDir>/libxray.so, as the installer would.
if [ "$1" != run ] || [ "$2" != -config ] || [ ! -f "$3" ]; then
  echo "usage: libxray.so run -config FILE" >&2
  exit 2
fi
for feature in '"security":"reality"' '"network":"xhttp"' '"network":"httpupgrade"'; do
  if grep -q "$feature" "$3"; then
    echo "$(date '+%Y/%m/%d %H:%M:%S') [Error] infra/conf: failed to build outbound config > $feature is not supported by this core"
    exit 23
  fi
done
copy=$(mktemp)
chmod 600 "$copy"
sed -e 's/"network":"raw"/"network":"tcp"/' -e 's/,"quic"\]/]/' "$3" > "$copy"
python3 - "$copy" <<'PY' || { rm -f "$copy"; exit 23; }
import hashlib, json, socket, ssl, sys, time
path = sys.argv[1]
with open(path) as source:
    config = json.load(source)
for outbound in config.get("outbounds", []):
    tls = (outbound.get("streamSettings") or {}).get("tlsSettings") or {}
    pin = tls.pop("pinnedPeerCertSha256", None)
    settings = outbound.get("settings") or {}
    servers = settings.get("vnext") or settings.get("servers") or []
    if not pin or not servers:
        continue
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_CLIENT)
    context.check_hostname = False
    context.verify_mode = ssl.CERT_NONE
    try:
        with socket.create_connection((servers[0]["address"], servers[0]["port"]), timeout=6) as raw:
            with context.wrap_socket(raw, server_hostname=tls.get("serverName") or None) as secured:
                seen = hashlib.sha256(secured.getpeercert(binary_form=True)).hexdigest()
    except OSError:
        continue  # unreachable now: v2ray's own connection reports it
    if seen != pin.lower():
        print(time.strftime("%Y/%m/%d %H:%M:%S") + " [Error] transport/internet/tls: failed to verify the pinned certificate > "
              + "the server's certificate " + seen + " does not match pinnedPeerCertSha256", flush=True)
        sys.exit(1)
    tls["allowInsecure"] = True
with open(path, "w") as target:
    json.dump(config, target, separators=(",", ":"))
PY
lines=$(mktemp -u)
mkfifo -m 600 "$lines"
(sleep 5; rm -f "$copy" "$lines") &
sed -u -e 's#^\([0-9/]* [0-9:]*\) \([a-z]*:[^ ]*\) \(accepted\|rejected\)  *#\1 from \2 \3 #' -e 's#v2ray\.com/core/##g' < "$lines" &
exec v2ray -config "$copy" > "$lines" 2>&1
