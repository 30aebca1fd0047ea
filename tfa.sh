#!/bin/sh
# Install, start, stop and client of the daemon on this machine.
#   ./tfa.sh install <home> [<crsHome>]  build if needed, make the install home (and a cluster home of
#                                        stand-ins); ORACLE_BASE from the environment goes to tfa_setup.txt
#   ./tfa.sh start <home>                start TFAMain in the background
#   ./tfa.sh client <home> <command> [args...]
#   ./tfa.sh stop <home>
set -e
REPO=$(cd "$(dirname "$0")" && pwd)
ACTION=$1
TFA_HOME=$2
[ -n "$ACTION" ] && [ -n "$TFA_HOME" ] || { sed -n 2,7p "$0"; exit 2; }
shift 2
mkdir -p "$TFA_HOME"
TFA_HOME=$(cd "$TFA_HOME" && pwd)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
CP_FILE=$TFA_HOME/internal/classpath.txt
JAVA_OPTS="--add-opens java.base/java.lang=ALL-UNNAMED -DtfaHome=$TFA_HOME"

case $ACTION in
install)
  USER_NAME=$(id -un)
  ls "$REPO"/target/classes/oracle/rat/tfa/TFAMain.class >/dev/null 2>&1 || (cd "$REPO" && mvn -B -q package -DskipTests)
  cp -r "$REPO"/src/main/resources/tfa_home/. "$TFA_HOME"/
  mkdir -p "$TFA_HOME"/resources "$TFA_HOME"/install "$TFA_HOME"/bin "$TFA_HOME/.$USER_NAME"
  find "$REPO"/src/main/resources -maxdepth 1 -type f -exec cp {} "$TFA_HOME"/resources/ \;
  cp -r "$REPO"/stubs/tfactl/. "$TFA_HOME"/bin/
  mkdir -p "$TFA_HOME"/orachk/data "$TFA_HOME"/repository/suptools/ddu "$TFA_HOME"/common/acr/acr_home
  cp "$REPO"/stubs/orachk/orachk "$TFA_HOME"/orachk/
  mkdir -p "$TFA_HOME"/common/telemetry_adapter/oracle && cp "$REPO"/stubs/telemetry_adapter/* "$TFA_HOME"/common/telemetry_adapter/oracle/
  grep -qs '^ORACHK_DATA_DIR=' "$TFA_HOME"/ahf.properties || echo "ORACHK_DATA_DIR=$TFA_HOME/orachk/data" >> "$TFA_HOME"/ahf.properties
  chmod +x "$TFA_HOME"/bin/*
  ln -sfn "$JAVA_HOME" "$TFA_HOME"/jre
  rm -rf "$TFA_HOME"/lib && cp -r "$REPO"/target/classes "$TFA_HOME"/lib
  (cd "$REPO" && mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$TFA_HOME/lib/jars")
  echo "$TFA_HOME/lib:$TFA_HOME/lib/jars/*" > "$CP_FILE"
  { grep -v '^\(NODE_NAMES\|JAVA_HOME\|PERL\|CRS_HOME\)=' "$REPO"/src/main/resources/tfa_home/tfa_setup.txt
    echo "NODE_NAMES=$(hostname)"
    echo "JAVA_HOME=$JAVA_HOME"
    echo "PERL=$(command -v perl)"
    [ -z "$ORACLE_BASE" ] || echo "ORACLE_BASE=$ORACLE_BASE"
    if [ -n "$1" ]; then
      mkdir -p "$1"/bin "$1"/crs/install "$1"/dbs && cp "$REPO"/stubs/crs/bin/* "$REPO"/stubs/bin/sqlplus "$1"/bin/ && chmod +x "$1"/bin/*
      cp "$REPO"/stubs/dbs/tables.txt "$1"/dbs/
      printf 'NODELIST=%s\nORACLE_OWNER=%s\n' "$(hostname)" "$USER_NAME" > "$1"/crs/install/crsconfig_params
      echo "CRS_HOME=$(cd "$1" && pwd)"
    fi
  } > "$TFA_HOME"/tfa_setup.txt
  [ -f "$TFA_HOME"/server.jks ] || sh "$REPO"/stubs/tfactl/generatecerts.sh "$TFA_HOME" "$JAVA_HOME" 0 >/dev/null 2>&1
  KEY=$TFA_HOME/internal/.root/${USER_NAME}_mykey.rsa
  if [ ! -f "$KEY" ]; then
    openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$KEY" 2>/dev/null
    echo "ssh-rsa $(openssl pkey -in "$KEY" -pubout -outform DER | base64 -w0) $USER_NAME" > "$KEY.pub"
    chmod 600 "$KEY"
  fi
  mkdir -p "$TFA_HOME"/ext/tnt/bin "$TFA_HOME"/ext/tnt/conf
  cp "$REPO"/stubs/tnt/tnt "$TFA_HOME"/ext/tnt/bin/ && cp "$REPO"/stubs/tnt/tnt.prop.tmpl "$TFA_HOME"/ext/tnt/conf/
  echo "Installed in $TFA_HOME"
  ;;
start)
  CRS_HOME=$(sed -n 's/^CRS_HOME=//p' "$TFA_HOME"/tfa_setup.txt)
  [ -z "$CRS_HOME" ] || JAVA_OPTS="$JAVA_OPTS -DcrsHome=$CRS_HOME"
  mkdir -p "$TFA_HOME"/log
  rm -f "$TFA_HOME"/internal/nonroot_port.txt
  setsid "$JAVA_HOME"/bin/java $JAVA_OPTS -cp "$(cat "$CP_FILE")" oracle.rat.tfa.TFAMain \
    > "$TFA_HOME"/log/tfamain.out 2>&1 < /dev/null &
  for i in $(seq 60); do
    [ -s "$TFA_HOME"/internal/nonroot_port.txt ] && { echo "TFAMain started (pid $!)"; exit 0; }
    kill -0 $! 2>/dev/null || break
    sleep 1
  done
  echo "TFAMain did not start: see $TFA_HOME/log/tfamain.out"; exit 1
  ;;
client)
  exec "$JAVA_HOME"/bin/java $JAVA_OPTS -cp "$(cat "$CP_FILE")" oracle.rat.tfa.CommandLine "$@"
  ;;
stop)
  PID=$(tail -1 "$TFA_HOME"/internal/.pidfile)
  kill "$PID"
  while kill -0 "$PID" 2>/dev/null; do sleep 1; done
  rm -f "$TFA_HOME"/internal/nonroot_port.txt
  echo "TFAMain stopped"
  ;;
*)
  sed -n 2,7p "$0"; exit 2
  ;;
esac
