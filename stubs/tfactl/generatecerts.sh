#!/bin/sh
# Stand-in for the install's certificate step, `tfactl generatecerts <dataDir> <javaHome> <flag>`:
# makes server.jks and client.jks in dataDir with the JDK's keytool (each trusts the other's
# certificate) and writes internal/ssl.properties, the passwords encrypted with the install key
# internal/.root/mykey.rsa (made here if absent) the way util.EncryptionUtil decrypts them.
# Every node of a cluster must hold the same .root/mykey.rsa to read the stores pushed to it.
set -e
DATA_DIR=$1
KEYTOOL=$2/bin/keytool
[ -x "$KEYTOOL" ] || KEYTOOL=keytool
ROOT=$DATA_DIR/internal/.root
mkdir -p "$ROOT"
[ -f "$ROOT/mykey.rsa" ] || openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$ROOT/mykey.rsa"
chmod 600 "$ROOT/mykey.rsa"
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT
for side in server client; do
  pass=$(openssl rand -hex 16)
  echo "$pass" > "$TMP/$side.pass"
  rm -f "$DATA_DIR/$side.jks"
  "$KEYTOOL" -genkeypair -alias tfa$side -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=tfa$side" \
    -storetype PKCS12 -keystore "$DATA_DIR/$side.jks" -storepass "$pass"
  "$KEYTOOL" -exportcert -alias tfa$side -keystore "$DATA_DIR/$side.jks" -storepass "$pass" -file "$TMP/$side.cer"
done
"$KEYTOOL" -importcert -noprompt -alias tfaclient -file "$TMP/client.cer" -keystore "$DATA_DIR/server.jks" -storepass "$(cat "$TMP/server.pass")"
"$KEYTOOL" -importcert -noprompt -alias tfaserver -file "$TMP/server.cer" -keystore "$DATA_DIR/client.jks" -storepass "$(cat "$TMP/client.pass")"
enc() { printf %s "$(cat "$TMP/$1.pass")" | openssl pkeyutl -encrypt -inkey "$ROOT/mykey.rsa" -pkeyopt rsa_padding_mode:pkcs1 | base64 -w0; }
cat > "$DATA_DIR/internal/ssl.properties" <<PROPS
serverCert=$DATA_DIR/server.jks
serverKeyStorePass=$(enc server)
serverTrustStorePass=$(enc server)
clientCert=$DATA_DIR/client.jks
clientKeyStorePass=$(enc client)
clientTrustStorePass=$(enc client)
PROPS
chmod 600 "$DATA_DIR/server.jks" "$DATA_DIR/client.jks" "$DATA_DIR/internal/ssl.properties"
