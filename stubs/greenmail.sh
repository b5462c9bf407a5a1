#!/usr/bin/env bash
# Sustituto de los servidores SMTP de Gmail y Zoho: trae GreenMail (com.icegreen:greenmail-standalone)
# con Maven y lo arranca en primer plano, SMTP en 127.0.0.1:587 e IMAP en 127.0.0.1:3143, sin
# autenticación (acepta cualquier usuario). El puerto 587 pide root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.8 -DoutputDirectory=target/stubs
exec java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=587 \
    -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port=3143 -Dgreenmail.auth.disabled \
    -jar target/stubs/greenmail-standalone-2.1.8.jar
