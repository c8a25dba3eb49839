#!/usr/bin/env bash
# Stand-in for the official service: makes the hosts file that sends the official hosts to this
# machine, and a self-signed certificate for them (key store for the stand-in server, trust store
# for the program). Usage: setup.sh <dir> [address, 127.0.0.1 by default]. The stores are made once.
set -euo pipefail
dir=$1
address=${2:-127.0.0.1}
hosts="api.frdic.com api.esdict.cn dict.eudic.net static-sq.esdict.cn www.eudic.net static.eudic.net static.frdic.com"
mkdir -p "$dir"
: > "$dir/hosts"
san=""
for h in $hosts; do
  echo "$address $h" >> "$dir/hosts"
  san="${san:+$san,}dns:$h"
done
echo "127.0.0.1 localhost" >> "$dir/hosts"
[ -f "$dir/keystore.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "san=$san,ip:127.0.0.1" -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
