#!/usr/bin/env bash
# Installs MariaDB when it is missing, starts it when it is not running, and makes the user that
# the tests and the example connect as. Debian, as root; safe to run again.
set -euo pipefail

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

# Root logs in through the socket only, so the checks and the user's creation go that way.
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi

mariadb -e "CREATE USER IF NOT EXISTS 'ember'@'localhost' IDENTIFIED BY 'ember';
            GRANT ALL ON *.* TO 'ember'@'localhost';"
