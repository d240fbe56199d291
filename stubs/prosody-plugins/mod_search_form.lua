-- Local Prosody plugin for the test XMPP server (not part of Prosody), loaded on the user-search
-- component "search.at3" beside mod_vjud (which gives the component its disco identity).
-- It answers jabber:iq:search (XEP-0055) itself, because Debian's mod_vjud (0.12) reads only the
-- plain <first/last/nick/email> fields (Smack 4.1.9's UserSearchManager submits a jabber:x:data
-- form and reads a jabber:x:data result), fails on a query without <email>, and matches only
-- N/NICKNAME/EMAIL while the app's vCards carry NAME and NUMBER.
-- Form fields: "search" (text) with booleans "Username", "Name", "Email" (where to look; none
-- set = everywhere), and the plain first/last/nick/email. A term matches, case-insensitively as
-- a substring, the account name, vCard NAME, FN, NICKNAME, N, EMAIL and NUMBER; a term of 6 or
-- more digits also matches a number with the same last 10 digits.
-- Result columns: jid, Username, Name, Email, Number (plain <item jid=..> for plain queries).
local st = require "util.stanza";
local um = require "core.usermanager";
local storagemanager = require "core.storagemanager";

local base_host = module:get_option_string("vjud_search_domain", (module.host:gsub("^[^.]+%.", "")));
local xmlns_search, xmlns_data = "jabber:iq:search", "jabber:x:data";
local plain_fields = { "first", "last", "nick", "email" };
local flags = { Username = "Search by account name", Name = "Search by name", Email = "Search by email" };

local function form_reply(stanza)
	local q = st.reply(stanza):query(xmlns_search)
		:text_tag("instructions", "Enter a name, number or account name.");
	for _, f in ipairs(plain_fields) do q:tag(f):up(); end
	q:tag("x", { xmlns = xmlns_data, type = "form" })
		:text_tag("title", "User search")
		:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up()
		:tag("field", { var = "search", type = "text-single", label = "Search" }):up();
	for var, label in pairs(flags) do
		q:tag("field", { var = var, type = "boolean", label = label }):text_tag("value", "1"):up();
	end
	for _, f in ipairs(plain_fields) do q:tag("field", { var = f, type = "text-single", label = f }):up(); end
	return q:up();
end

local function digits_key(s)
	local d = (s or ""):gsub("%D", "");
	if #d < 6 then return nil; end
	return d:sub(-10);
end

local function vcard_of(username)
	local stored = storagemanager.open(base_host, "vcard"):get(username);
	local v = {};
	if stored then
		local card = st.deserialize(stored);
		for tag in card:childtags() do
			if tag.name == "N" then
				v.N = (tag:get_child_text("GIVEN") or "") .. " " .. (tag:get_child_text("FAMILY") or "");
			elseif tag.name == "EMAIL" then
				v.EMAIL = tag:get_child_text("USERID") or tag:get_text();
			else
				v[tag.name] = tag:get_text();
			end
		end
	end
	return v;
end

local function matches(term, username, v, where)
	local candidates = {};
	if where.Username then table.insert(candidates, username); end
	if where.Name then
		for _, k in ipairs({ "NAME", "FN", "NICKNAME", "N", "NUMBER" }) do table.insert(candidates, v[k]); end
	end
	if where.Email then table.insert(candidates, v.EMAIL); end
	term = term:lower();
	local key = digits_key(term);
	for _, c in pairs(candidates) do
		if c and c:lower():find(term, 1, true) then return true; end
		if key and digits_key(c) == key then return true; end
	end
	return false;
end

local function search(terms, where)
	local found = {};
	for username in um.users(base_host) do
		local v = vcard_of(username);
		for _, term in ipairs(terms) do
			if matches(term, username, v, where) then
				table.insert(found, { username = username, v = v });
				break;
			end
		end
	end
	table.sort(found, function(a, b) return a.username < b.username; end);
	return found;
end

module:hook("iq/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type == "get" then
		origin.send(form_reply(stanza));
		return true;
	end
	local query = stanza.tags[1];
	local form = query:get_child("x", xmlns_data);
	local values = {};
	if form then
		for field in form:childtags("field") do
			if field.attr.var then values[field.attr.var] = field:get_child_text("value"); end
		end
	else
		for _, f in ipairs(plain_fields) do values[f] = query:get_child_text(f); end
	end
	local terms = {};
	for _, f in ipairs({ "search", "first", "last", "nick", "email" }) do
		local t = values[f] and values[f]:match("^%s*(.-)%s*$");
		if t and #t >= 1 then table.insert(terms, t); end
	end
	if #terms == 0 then
		origin.send(st.error_reply(stanza, "modify", "not-acceptable", "All fields were empty"));
		return true;
	end
	local where, any = {}, false;
	for var in pairs(flags) do
		where[var] = values[var] == "1" or values[var] == "true";
		any = any or where[var];
	end
	if not any then where = { Username = true, Name = true, Email = true }; end

	local found = search(terms, where);
	local reply = st.reply(stanza):query(xmlns_search);
	if form then
		reply:tag("x", { xmlns = xmlns_data, type = "result" })
			:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up()
			:tag("reported");
		for _, c in ipairs({ "jid", "Username", "Name", "Email", "Number" }) do
			reply:tag("field", { var = c, label = c, type = c == "jid" and "jid-single" or "text-single" }):up();
		end
		reply:up();
		for _, f in ipairs(found) do
			local v = f.v;
			reply:tag("item")
				:tag("field", { var = "jid" }):text_tag("value", f.username .. "@" .. base_host):up()
				:tag("field", { var = "Username" }):text_tag("value", f.username):up()
				:tag("field", { var = "Name" }):text_tag("value", v.NAME or v.FN or v.NICKNAME or f.username):up()
				:tag("field", { var = "Email" }):text_tag("value", v.EMAIL or ""):up()
				:tag("field", { var = "Number" }):text_tag("value", v.NUMBER or ""):up()
			:up();
		end
	else
		for _, f in ipairs(found) do
			local v = f.v;
			reply:tag("item", { jid = f.username .. "@" .. base_host })
				:text_tag("first", v.NAME or v.FN or ""):text_tag("last", "")
				:text_tag("nick", v.NICKNAME or f.username):text_tag("email", v.EMAIL or ""):up();
		end
	end
	origin.send(reply);
	return true;
end, 10);
