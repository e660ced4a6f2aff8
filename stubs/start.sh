#!/usr/bin/env bash
# Starts what the program needs on this machine: the schema and the demo data in MariaDB (database
# icanteen, filled anew), and the stand-ins of the outside systems, each in the background with its
# log in stubs/logs/.
set -e
cd "$(dirname "$0")/.."
mkdir -p stubs/logs stubs/lib
mariadb -uroot -e "CREATE DATABASE IF NOT EXISTS icanteen"
cat src/main/resources/schema.sql src/main/resources/schema-function.sql stubs/demo-data.sql | mariadb -uroot icanteen

# The directory: UnboundID's in-memory LDAP server with the demo members (stubs/ldap/users.ldif).
LDAP_JAR=stubs/lib/unboundid-ldapsdk-6.0.11.jar
[ -f $LDAP_JAR ] || mvn -q -B dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:6.0.11 -DoutputDirectory=stubs/lib
nohup java -cp $LDAP_JAR com.unboundid.ldap.listener.InMemoryDirectoryServerTool --baseDN dc=canteen,dc=local \
    --port 8389 --ldifFile stubs/ldap/users.ldif > stubs/logs/ldap.log 2>&1 &

# Mail: Python's own SMTP server, printing every mail it receives into stubs/logs/mail.log.
nohup python3 -W ignore -m smtpd -n -c DebuggingServer 127.0.0.1:2525 > stubs/logs/mail.log 2>&1 &

# The attendance system (stubs/dochazka/), answering from stubs/dochazka/dochazka-data.json.
nohup python3 stubs/dochazka/dochazka_server.py 8091 > stubs/logs/dochazka.log 2>&1 &

# The payment systems (stubs/comgate/, stubs/ips/, stubs/sodexo/): the card payment gateway, the
# payment system with the members' accounts, and the cafeteria; and the photos directory of
# config/ic.properties, where the payment QR codes are written.
nohup python3 stubs/comgate/comgate_server.py 8092 > stubs/logs/comgate.log 2>&1 &
nohup python3 stubs/ips/ips_server.py 8093 > stubs/logs/ips.log 2>&1 &
nohup python3 stubs/sodexo/sodexo_server.py 8094 > stubs/logs/sodexo.log 2>&1 &
mkdir -p "$(sed -n 's/^photosDirectory=//p' config/ic.properties)"
