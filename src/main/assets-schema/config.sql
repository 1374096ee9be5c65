-- Schema and first rows of the app's configuration database, shipped as src/main/assets/config
-- (Main.copyConfig copies it to /data/data/com.galrebex.ctmusic/databases/config on first start).
-- Rebuild the binary from this file (from the project root):
--   rm -f src/main/assets/config && python3 -c "import sqlite3; sqlite3.connect('src/main/assets/config').executescript(open('src/main/assets-schema/config.sql').read())"

-- key/value settings (Configure): remote settings, img_dir, client_id, ...
CREATE TABLE config (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);

-- photo history (Image), one row per photo of its owner
CREATE TABLE image (path TEXT, name TEXT, createtime TEXT, url TEXT, owner TEXT);

-- users (User); the app runs as the one local user
CREATE TABLE user (username TEXT, password TEXT, isremembered INTEGER, autologin INTEGER);
INSERT INTO user (username, password, isremembered, autologin) VALUES ('local', '', 0, 0);
