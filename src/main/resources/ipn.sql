-- Tables of the ipn module for module id 1 (the suffix _1). The monthly traffic tables
-- ipn_contract_data_1_yyyyMM are created by the module itself.

CREATE TABLE ipn_zone_1 (
  id int NOT NULL AUTO_INCREMENT,
  title varchar(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_iface_1 (
  id int NOT NULL AUTO_INCREMENT,
  source_id int NOT NULL DEFAULT 0,
  number int NOT NULL DEFAULT 0,
  title varchar(255) NULL,
  zone_id int NOT NULL DEFAULT -1,
  PRIMARY KEY (id),
  UNIQUE KEY source_number (source_id, number)
);

CREATE TABLE ipn_user_range_1 (
  id int NOT NULL AUTO_INCREMENT,
  cid int NOT NULL DEFAULT 0,
  object_id int NOT NULL DEFAULT 0,
  addr1 bigint NOT NULL DEFAULT 0,
  addr2 bigint NOT NULL DEFAULT 0,
  port1 int NOT NULL DEFAULT 0,
  port2 int NOT NULL DEFAULT 65535,
  date1 date NULL,
  date2 date NULL,
  comment varchar(255) NULL,
  plan_id int NOT NULL DEFAULT 0,
  pers_plan_id int NOT NULL DEFAULT 0,
  mask int NULL DEFAULT -1,
  resource_id int NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY object_id (object_id)
);

CREATE TABLE ipn_user_source_1 (
  aid int NOT NULL,
  source_id int NOT NULL,
  iface int NOT NULL DEFAULT -1,
  KEY aid (aid)
);

CREATE TABLE ipn_service_link_plan_1 (
  id int NOT NULL AUTO_INCREMENT,
  type int NOT NULL DEFAULT 0,
  title varchar(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_service_1 (
  id int NOT NULL AUTO_INCREMENT,
  plan_id int NOT NULL DEFAULT 0,
  pos int NOT NULL DEFAULT 0,
  date1 date NULL,
  date2 date NULL,
  source int NOT NULL DEFAULT 0,
  direct int NOT NULL DEFAULT 0,
  addr1 bigint NOT NULL DEFAULT 0,
  addr2 bigint NOT NULL DEFAULT 0,
  port1 int NOT NULL DEFAULT 0,
  port2 int NOT NULL DEFAULT 65535,
  sid int NOT NULL DEFAULT 0,
  comment varchar(255) NULL,
  iface int NOT NULL DEFAULT -1,
  diff_serv varchar(255) NULL,
  PRIMARY KEY (id),
  KEY plan_id (plan_id, pos)
);

CREATE TABLE ipn_gate_type_1 (
  id int NOT NULL AUTO_INCREMENT,
  title varchar(255) NULL,
  comment varchar(255) NULL,
  config text NULL,
  rule text NULL,
  script text NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_rule_type_1 (
  id int NOT NULL AUTO_INCREMENT,
  title varchar(255) NULL,
  comment varchar(255) NULL,
  data text NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_gate_rule_1 (
  gtid int NOT NULL,
  rtid int NOT NULL,
  KEY gtid (gtid),
  KEY rtid (rtid)
);

CREATE TABLE ipn_rule_type_group_1 (
  id int NOT NULL AUTO_INCREMENT,
  name varchar(255) NULL,
  rules_ids text NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_rule_pattern_1 (
  id int NOT NULL AUTO_INCREMENT,
  title varchar(255) NULL,
  pattern text NULL,
  comment varchar(255) NULL,
  PRIMARY KEY (id)
);

CREATE TABLE ipn_gate_1 (
  id int NOT NULL AUTO_INCREMENT,
  parent_id int NOT NULL DEFAULT 0,
  type int NOT NULL DEFAULT 0,
  host varchar(255) NULL,
  port int NOT NULL DEFAULT 0,
  keyword varchar(255) NULL,
  comment varchar(255) NULL,
  config text NULL,
  PRIMARY KEY (id),
  KEY parent_id (parent_id)
);

CREATE TABLE ipn_gate_address_1 (
  id int NOT NULL AUTO_INCREMENT,
  gid int NOT NULL,
  hid int NOT NULL DEFAULT 0,
  frac varchar(50) NULL,
  pod int NOT NULL DEFAULT -1,
  floor int NOT NULL DEFAULT -1,
  address varchar(255) NULL,
  PRIMARY KEY (id),
  UNIQUE KEY gid (gid)
);

CREATE TABLE ipn_user_gate_1 (
  id int NOT NULL AUTO_INCREMENT,
  cid int NOT NULL,
  fwid int NOT NULL,
  rule_txt text NULL,
  rtid int NOT NULL DEFAULT 0,
  PRIMARY KEY (id),
  KEY cid (cid),
  KEY fwid (fwid)
);

CREATE TABLE ipn_user_gate_rule_log_1 (
  id int NOT NULL AUTO_INCREMENT,
  cid int NOT NULL,
  gid int NOT NULL,
  rtid int NOT NULL DEFAULT 0,
  user_id int NOT NULL DEFAULT 0,
  date datetime NULL,
  PRIMARY KEY (id),
  KEY cid_gid (cid, gid)
);

CREATE TABLE ipn_gate_vlan_1 (
  id int NOT NULL AUTO_INCREMENT,
  vid int NOT NULL,
  gid int NOT NULL,
  cid int NOT NULL,
  PRIMARY KEY (id),
  KEY gid_vid (gid, vid),
  KEY cid (cid)
);

CREATE TABLE ipn_gate_contract_port_1 (
  cid int NOT NULL,
  gid int NOT NULL,
  port int NOT NULL,
  KEY gid_port (gid, port),
  KEY cid (cid)
);

CREATE TABLE ipn_contract_status_1 (
  cid int NOT NULL,
  status int NOT NULL DEFAULT 0,
  PRIMARY KEY (cid)
);

CREATE TABLE ipn_contract_status_log_1 (
  dt datetime NOT NULL,
  cid int NOT NULL,
  action int NOT NULL,
  uid int NOT NULL DEFAULT 0,
  comment text NULL,
  KEY cid_dt (cid, dt)
);

CREATE TABLE detail_create_task_1 (
  id int NOT NULL AUTO_INCREMENT,
  source_id int NOT NULL,
  data longblob NOT NULL,
  PRIMARY KEY (id)
);
