#!/usr/bin/env bash
# Starts the program with the stand-ins of stubs/ (card reader, softhsm2 token, certificate
# authority and time-stamp server on 127.0.0.1), after the README's build command.
# Argument: none (the launcher), CONF, MULTI, or a document's URL (file:/...).
set -e
cd "$(dirname "$0")/.."
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
mkdir -p target/home target/token
export SOFTHSM2_CONF="$PWD/target/token/softhsm2.conf"
exec java -Djava.security.properties=stubs/java.security \
    -Djavax.smartcardio.TerminalFactory.DefaultType=LectorSimulado \
    -Duser.home="$PWD/target/home" \
    -cp "target/classes:target/test-classes:$(cat target/classpath.txt)" stubs.EntornoSimulado "$@"
