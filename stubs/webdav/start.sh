#!/bin/sh
# Stands in for a WebDAV host (backup, restore, remote books): Debian's lighttpd with mod_webdav
# serving a folder on this machine's loopback, user "legado", password "legado".
# Needs: apt-get install -y lighttpd lighttpd-mod-webdav
# Usage: stubs/webdav/start.sh [port] [folder]; prints the address. Stop: kill "$(cat <folder>/lighttpd.pid)"
set -e
port=${1:-8661}
dir=$(realpath "${2:-$(mktemp -d)}")
mkdir -p "$dir/dav"
printf 'legado:legado\n' > "$dir/users"
cat > "$dir/lighttpd.conf" <<CONF
server.modules = ("mod_webdav", "mod_auth", "mod_authn_file")
server.document-root = "$dir/dav"
server.bind = "localhost"
server.port = $port
server.pid-file = "$dir/lighttpd.pid"
server.errorlog = "$dir/error.log"
webdav.activate = "enable"
webdav.is-readonly = "disable"
auth.backend = "plain"
auth.backend.plain.userfile = "$dir/users"
auth.require = ("/" => ("method" => "basic", "realm" => "webdav", "require" => "valid-user"))
CONF
lighttpd -f "$dir/lighttpd.conf"
echo "http://localhost:$port/"
