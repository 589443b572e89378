#!/usr/bin/env bash
# Local SSH host for the SSH jobs' tests: Debian's openssh-server on 127.0.0.1:2222 with the user
# midtest (password midtest_pw, sudo without password) and a key pair in /tmp/mid-ssh (id_rsa).
set -euo pipefail
if ! command -v sshd >/dev/null || ! command -v sudo >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server sudo
fi
id midtest >/dev/null 2>&1 || useradd -m -s /bin/bash midtest
echo 'midtest:midtest_pw' | chpasswd
echo 'midtest ALL=(ALL) NOPASSWD: ALL' > /etc/sudoers.d/midtest
mkdir -p /tmp/mid-ssh /run/sshd ~midtest/.ssh
[ -f /tmp/mid-ssh/id_rsa ] || ssh-keygen -q -t rsa -b 2048 -m PEM -N '' -f /tmp/mid-ssh/id_rsa
chmod 644 /tmp/mid-ssh/id_rsa
cp /tmp/mid-ssh/id_rsa.pub ~midtest/.ssh/authorized_keys
chown -R midtest: ~midtest/.ssh && chmod 700 ~midtest/.ssh
[ -f /etc/ssh/ssh_host_ed25519_key ] || ssh-keygen -A
cat > /etc/ssh/sshd_mid_test <<'CONF'
Port 2222
ListenAddress 127.0.0.1
PidFile /run/sshd_mid_test.pid
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
Subsystem sftp internal-sftp
CONF
if ! (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null; then
  /usr/sbin/sshd -f /etc/ssh/sshd_mid_test
fi
for i in $(seq 1 30); do
  (exec 3<>/dev/tcp/127.0.0.1/2222) 2>/dev/null && exit 0
  sleep 1
done
echo "sshd did not answer on 2222" >&2; exit 1
