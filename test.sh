#!/bin/bash
# Prepares what the tests need on this machine (PostgreSQL on 127.0.0.1:5432, sshd on
# 127.0.0.1:22, a key pair for the current user that logs in there) and runs all tests.
# Safe to run again.
set -e
cd "$(dirname "$0")"

if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect $(ls /etc/postgresql) main start
fi

if [ ! -x /usr/sbin/sshd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y openssh-server
fi
ssh-keygen -A
mkdir -p /run/sshd
if ! ss -ltn | grep -Eq '(127\.0\.0\.1|0\.0\.0\.0|\*):22\b'; then
    /usr/sbin/sshd -o ListenAddress=127.0.0.1 -p 22
fi

mkdir -p ~/.ssh
chmod 700 ~/.ssh
if [ ! -f ~/.ssh/id_rsa ]; then
    ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f ~/.ssh/id_rsa
fi
touch ~/.ssh/authorized_keys
chmod 600 ~/.ssh/authorized_keys
grep -qF "$(cat ~/.ssh/id_rsa.pub)" ~/.ssh/authorized_keys || cat ~/.ssh/id_rsa.pub >> ~/.ssh/authorized_keys
if ! ssh-keygen -F 127.0.0.1 >/dev/null 2>&1; then
    for i in 1 2 3 4 5; do
        ssh-keyscan -H 127.0.0.1 >> ~/.ssh/known_hosts 2>/dev/null && ssh-keygen -F 127.0.0.1 >/dev/null && break
        sleep 1
    done
fi

mvn -B test "$@"
