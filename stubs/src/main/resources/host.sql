-- Host tables the ipn module reads and writes: modules and their config, services, contracts, users,
-- addresses and IP resources (billing kernel stand-in).

CREATE TABLE module (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name varchar(50) NOT NULL DEFAULT '',
  title varchar(255) NOT NULL DEFAULT ''
);

-- The module's config: key=value lines (ModuleSetup).
CREATE TABLE module_config (
  mid int NOT NULL PRIMARY KEY,
  config text NOT NULL
);

CREATE TABLE service (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid int NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  KEY mid (mid)
);

-- scid: the super contract of a sub contract; sub_mode 1 dependent, 2 independent sub contract;
-- closesumma: the balance limit.
CREATE TABLE contract (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title varchar(150) NOT NULL DEFAULT '',
  comment varchar(255) NOT NULL DEFAULT '',
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  scid int NOT NULL DEFAULT 0,
  sub_mode int NOT NULL DEFAULT 0,
  closesumma decimal(14,2) NOT NULL DEFAULT 0,
  status int NOT NULL DEFAULT 0,
  KEY scid (scid)
);

CREATE TABLE contract_module (
  cid int NOT NULL,
  mid int NOT NULL,
  PRIMARY KEY (cid, mid)
);

CREATE TABLE contract_service (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  sid int NOT NULL,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  comment varchar(255) NOT NULL DEFAULT '',
  KEY cid (cid),
  KEY sid (sid)
);

CREATE TABLE contract_status (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  status int NOT NULL,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  comment varchar(255) NOT NULL DEFAULT '',
  KEY cid (cid)
);

CREATE TABLE contract_object (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  title varchar(150) NOT NULL DEFAULT '',
  KEY cid (cid)
);

CREATE TABLE contract_memo (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  subject varchar(255) NOT NULL DEFAULT '',
  comment text,
  uid int NOT NULL DEFAULT 0,
  dt datetime NOT NULL,
  KEY cid (cid)
);

CREATE TABLE user (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login varchar(50) NOT NULL DEFAULT '',
  name varchar(150) NOT NULL DEFAULT ''
);

CREATE TABLE address_city (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title varchar(150) NOT NULL DEFAULT ''
);

CREATE TABLE address_area (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title varchar(150) NOT NULL DEFAULT ''
);

CREATE TABLE address_quarter (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title varchar(150) NOT NULL DEFAULT ''
);

CREATE TABLE address_street (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cityid int NOT NULL DEFAULT 0,
  title varchar(150) NOT NULL DEFAULT ''
);

CREATE TABLE address_house (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  streetid int NOT NULL DEFAULT 0,
  areaid int NOT NULL DEFAULT 0,
  quarterid int NOT NULL DEFAULT 0,
  house int NOT NULL DEFAULT 0,
  frac varchar(30) NOT NULL DEFAULT '',
  box_index varchar(10) NOT NULL DEFAULT ''
);

-- IP resource ranges of module 1 (addresses as unsigned 32-bit numbers).
CREATE TABLE ip_resource_range_1 (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  category_id int NOT NULL DEFAULT 0,
  ip1 bigint NOT NULL,
  ip2 bigint NOT NULL,
  date1 date DEFAULT NULL,
  date2 date DEFAULT NULL,
  comment varchar(255) NOT NULL DEFAULT '',
  KEY ip (ip1, ip2)
);

INSERT INTO module (id, name, title) VALUES (1, 'ipn', 'IPN');
INSERT INTO module_config (mid, config) VALUES (1, '');
-- the user the server stand-in acts as
INSERT INTO user (id, login, name) VALUES (1, 'admin', 'Администратор');
