-- Local Prosody plugin for the test XMPP server (not part of Prosody). It adds an admin-shell
-- command used by the app maker's back-end stand-in (stubs/backend.py) to pair two accounts
-- whose phone books matched, on the live server:
--   prosodyctl --config F shell contacts pair A@at3 B@at3   ->   contacts:pair("A@at3", "B@at3")
-- Both rosters get the other with subscription "both"; online sessions get roster pushes and
-- each side's current presence (by a server-sent probe).
local rm = require "core.rostermanager";
local um = require "core.usermanager";
local jid = require "util.jid";
local st = require "util.stanza";

local console_env = module:shared("/*/admin_shell/env");
console_env.contacts = {};

local function add_both(user, host, contact)
	local roster, err = rm.load_roster(user, host);
	if not roster then return nil, err; end
	local item = roster[contact] or { groups = {} };
	item.subscription = "both";
	item.ask = nil;
	roster[contact] = item;
	local ok, serr = rm.save_roster(user, host, roster, contact);
	if not ok then return nil, serr or "could not save roster"; end
	rm.roster_push(user, host, contact);
	return true;
end

function console_env.contacts:pair(jid_a, jid_b) -- luacheck: ignore 212/self
	local a, host = jid.prepped_split(jid_a);
	local b, host_b = jid.prepped_split(jid_b);
	if not (a and b and host == host_b and prosody.hosts[host]) then return nil, "bad jids"; end
	if a == b then return nil, "same user"; end
	for _, u in ipairs({ a, b }) do
		if not um.user_exists(u, host) then return nil, "no such user: " .. u; end
	end
	local bare_a, bare_b = a .. "@" .. host, b .. "@" .. host;
	local ok, err = add_both(a, host, bare_b);
	if ok then ok, err = add_both(b, host, bare_a); end
	if not ok then return nil, err; end
	local origin = prosody.hosts[host];
	prosody.core_post_stanza(origin, st.presence({ type = "probe", from = bare_a, to = bare_b }));
	prosody.core_post_stanza(origin, st.presence({ type = "probe", from = bare_b, to = bare_a }));
	return true, "paired " .. bare_a .. " " .. bare_b;
end
