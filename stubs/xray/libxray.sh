#!/bin/sh
# Stand-in for libxray.so, the Xray core executable, which is not served as a package. It takes the
# core's command line (run -config FILE) and config and hands the work to Debian's v2ray (4.34),
# which runs VMess, VLESS and Trojan outbounds behind the SOCKS inbound. Xray's "raw" transport is
# v2ray's "tcp"; v2ray sniffs no "quic". What v2ray can't carry (REALITY, xhttp, httpupgrade) is reported on the log the way
# the core reports a config error, and the process exits. The host installs this file as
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
(sleep 5; rm -f "$copy") &
exec v2ray -config "$copy"
