-- Prosody (Debian) for the chat domain xmpp.chatservice.example on 127.0.0.1:5222, used by ./start
-- and by the backend (prosodyctl --config stubs/prosody.cfg.lua register <user> xmpp.chatservice.example <password>).
-- Paths are taken relative to this file; data, logs and the pid live in .run/prosody.
local here = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or "."
local run = here .. "/.run/prosody"

data_path = run .. "/data"
pidfile = run .. "/prosody.pid"
log = { info = run .. "/prosody.log"; error = run .. "/prosody.err" }
certificates = run .. "/certs"

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "ping"; "time"; "version";
	"offline"; -- messages to an offline user wait for the next login
	"posix";
}
modules_disabled = { "s2s" }
run_as_root = true -- started by ./start as root, like the other servers; files stay root's
authentication = "internal_hashed"
allow_registration = false -- accounts are made by the backend only
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
s2s_interfaces = { }

VirtualHost "xmpp.chatservice.example"
	ssl = { certificate = run .. "/certs/leaf.pem"; key = run .. "/certs/leaf.key" }
