-- Host tables of contracts' mail subscriptions (kinds registered by modules, and the contracts' subscriptions).
CREATE TABLE dispatch_reference (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  module VARCHAR(50) NOT NULL DEFAULT '',
  mid INT NOT NULL DEFAULT 0,
  class VARCHAR(255) NOT NULL DEFAULT ''
);
INSERT INTO dispatch_reference (id, title, module, mid, class) VALUES (1, 'Трафик IPN', 'ipn', 1, 'seltevo.billing.server.ipn.bean.DispatchTrafficIpn');

CREATE TABLE user_dispatch (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL DEFAULT '',
  mail_list TEXT,
  status TINYINT NOT NULL DEFAULT 0,
  params TEXT
);
