-- Host tables of data sources and the hour-task queues (billing kernel stand-in).

CREATE TABLE source (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid int NOT NULL,
  source_type int NOT NULL,
  title varchar(255) NOT NULL DEFAULT '',
  host varchar(255) NOT NULL DEFAULT '',
  config text,
  date1 date NULL,
  date2 date NULL,
  KEY mid (mid)
);

CREATE TABLE task_proccess (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid int NOT NULL,
  dt datetime NOT NULL,
  param int NOT NULL,
  start_process_time datetime NULL,
  KEY mid (mid, dt, param)
);

CREATE TABLE task_load (
  id int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt datetime NOT NULL,
  param int NOT NULL
);
