-- Host tables of hour processing, tariffs, charges and run-tasks (billing kernel stand-in).

CREATE TABLE process_error_log (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt datetime NOT NULL,
  mid int NOT NULL,
  source_id int NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  text text NOT NULL,
  KEY dt (dt, mid, source_id)
);

CREATE TABLE periodic_error_log (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid int NOT NULL,
  module varchar(50) NOT NULL DEFAULT '',
  marker varchar(50) NOT NULL DEFAULT '',
  month date NOT NULL,
  dt datetime NOT NULL,
  subject varchar(255) NOT NULL DEFAULT '',
  text text NOT NULL,
  KEY marker (mid, marker, month)
);

CREATE TABLE tariff_plan (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE module_tariff_tree (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tpid int NOT NULL,
  mid int NOT NULL,
  KEY tpid (tpid, mid)
);

CREATE TABLE mtree_node (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mtree_id int NOT NULL,
  parent_node int NOT NULL DEFAULT 0,
  pos int NOT NULL DEFAULT 0,
  type varchar(100) NOT NULL,
  data text,
  KEY mtree_id (mtree_id)
);

CREATE TABLE contract_tariff (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  tpid int NOT NULL,
  date1 date NULL,
  date2 date NULL,
  KEY cid (cid)
);

CREATE TABLE contract_tariff_option (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  option_id int NOT NULL,
  time1 datetime NULL,
  time2 datetime NULL,
  KEY cid (cid)
);

CREATE TABLE contract_account (
  yy int NOT NULL,
  mm int NOT NULL,
  cid int NOT NULL,
  sid int NOT NULL,
  summa decimal(15,5) NOT NULL DEFAULT 0,
  KEY month (yy, mm, cid, sid)
);

CREATE TABLE contract_payment (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid int NOT NULL,
  dt date NOT NULL,
  summa decimal(15,2) NOT NULL DEFAULT 0,
  KEY cid (cid, dt)
);

CREATE TABLE tariff_detail (
  mid int NOT NULL,
  cid int NOT NULL,
  sid int NOT NULL,
  dt date NOT NULL,
  amount bigint NOT NULL DEFAULT 0,
  summa decimal(15,5) NOT NULL DEFAULT 0,
  KEY dt (mid, dt, cid)
);

CREATE TABLE run_task (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  add_time datetime NOT NULL,
  start_time datetime NULL,
  end_time datetime NULL,
  title text,
  data blob NOT NULL,
  status tinyint NOT NULL DEFAULT 0
);
