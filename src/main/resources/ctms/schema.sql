-- Tables and sequences that the fare module (org.cyrirex.ctms.fms) reads and writes, for H2 in
-- MODE=Oracle. The fms_* tables are the module's own; bms_*, yms_*, gen_* and sys_* belong to the
-- other modules of the application and hold only the columns that the fare module and the
-- stand-ins of those modules use. Status and flag columns are text, as the code compares them as
-- strings ('2' > '1', 'C').

-- ---------------------------------------------------------------- fare contracts (fms)

CREATE TABLE fms_fare_a_hd (
  contract_no    VARCHAR2(20) NOT NULL PRIMARY KEY,
  standard       VARCHAR2(1),          -- '0' standard, '1' discount, other: additional
  valid_s_date   DATE,
  valid_e_date   DATE
);

CREATE TABLE fms_fare_a_payer (
  contract_no    VARCHAR2(20) NOT NULL,
  payer          VARCHAR2(100) NOT NULL, -- gen_company.company_id, or gen_ship.ship_id
  status         VARCHAR2(1),            -- '1' in force, '0' ended at last_modi_time
  last_modi_time DATE,
  PRIMARY KEY (contract_no, payer)
);

CREATE TABLE fms_fare_a_dt (
  seq            VARCHAR2(20) NOT NULL PRIMARY KEY,
  contract_no    VARCHAR2(20),
  fare_cd        VARCHAR2(10),
  fare_value     VARCHAR2(200),        -- expression with $V{n} placeholders, or a number
  condition      VARCHAR2(100),
  money_type     VARCHAR2(10),
  unit_value     NUMBER(10,2),
  io_type        VARCHAR2(1),
  trade_type     VARCHAR2(1),
  ship_load      VARCHAR2(1),
  spec_condition VARCHAR2(1),
  cargo_type     VARCHAR2(1),
  fare_unit      VARCHAR2(1),
  ct_status      VARCHAR2(1),
  fare_area      VARCHAR2(20),
  driver_type    VARCHAR2(1)
);

CREATE TABLE fms_fare_a_discount (
  contract_no    VARCHAR2(20) NOT NULL,
  seq            VARCHAR2(20) NOT NULL, -- fms_fare_a_dt.seq of the standard contract
  discount       NUMBER(5,2),           -- percent of the standard value
  PRIMARY KEY (contract_no, seq)
);

CREATE TABLE fms_fare_setup (
  fare_cd        VARCHAR2(10) NOT NULL PRIMARY KEY,
  fare_name      VARCHAR2(100),
  opa_type       VARCHAR2(1),          -- Z G O D Q C K
  fare_type      VARCHAR2(1),          -- 'I': not taken into additional contracts
  fin_type       VARCHAR2(10)
);

-- ---------------------------------------------------------------- fare records (fms)
-- The four tables have the same columns in the same order (rows are copied between them and
-- their queries are joined with UNION).

CREATE TABLE fms_fare_record (
  record_no      NUMBER(12) NOT NULL PRIMARY KEY,
  bl_no          VARCHAR2(500),        -- ';'-terminated list of bills
  manifest_no    VARCHAR2(20),
  container_no   VARCHAR2(15),
  voucher_no     VARCHAR2(20),
  berth_in       VARCHAR2(20),
  condition      VARCHAR2(400),
  fare_cd        VARCHAR2(10),
  fare_value     NUMBER(12,2),
  fare_exp       VARCHAR2(200),
  fare_date      DATE,
  discount       NUMBER(5,2),
  fare_ref       VARCHAR2(20),
  money_type     VARCHAR2(10),
  payer          VARCHAR2(100),
  user_id        VARCHAR2(20),
  record_time    DATE,
  status         VARCHAR2(1) DEFAULT '0',
  note_no        VARCHAR2(20),
  confirm_time   DATE,
  last_modi_time DATE,
  qty            NUMBER(12,3)
);

CREATE TABLE fms_fare_record_bak (
  record_no      NUMBER(12) NOT NULL PRIMARY KEY,
  bl_no          VARCHAR2(500),
  manifest_no    VARCHAR2(20),
  container_no   VARCHAR2(15),
  voucher_no     VARCHAR2(20),
  berth_in       VARCHAR2(20),
  condition      VARCHAR2(400),
  fare_cd        VARCHAR2(10),
  fare_value     NUMBER(12,2),
  fare_exp       VARCHAR2(200),
  fare_date      DATE,
  discount       NUMBER(5,2),
  fare_ref       VARCHAR2(20),
  money_type     VARCHAR2(10),
  payer          VARCHAR2(100),
  user_id        VARCHAR2(20),
  record_time    DATE,
  status         VARCHAR2(1) DEFAULT '0',
  note_no        VARCHAR2(20),
  confirm_time   DATE,
  last_modi_time DATE,
  qty            NUMBER(12,3)
);

CREATE TABLE fms_fare_record_customer (
  record_no      NUMBER(12) NOT NULL PRIMARY KEY,
  bl_no          VARCHAR2(500),
  manifest_no    VARCHAR2(20),
  container_no   VARCHAR2(15),
  voucher_no     VARCHAR2(20),
  berth_in       VARCHAR2(20),
  condition      VARCHAR2(400),
  fare_cd        VARCHAR2(10),
  fare_value     NUMBER(12,2),
  fare_exp       VARCHAR2(200),
  fare_date      DATE,
  discount       NUMBER(5,2),
  fare_ref       VARCHAR2(20),
  money_type     VARCHAR2(10),
  payer          VARCHAR2(100),
  user_id        VARCHAR2(20),
  record_time    DATE,
  status         VARCHAR2(1) DEFAULT '0',
  note_no        VARCHAR2(20),
  confirm_time   DATE,
  last_modi_time DATE,
  qty            NUMBER(12,3)
);

CREATE TABLE fms_fare_record_customer_bak (
  record_no      NUMBER(12) NOT NULL PRIMARY KEY,
  bl_no          VARCHAR2(500),
  manifest_no    VARCHAR2(20),
  container_no   VARCHAR2(15),
  voucher_no     VARCHAR2(20),
  berth_in       VARCHAR2(20),
  condition      VARCHAR2(400),
  fare_cd        VARCHAR2(10),
  fare_value     NUMBER(12,2),
  fare_exp       VARCHAR2(200),
  fare_date      DATE,
  discount       NUMBER(5,2),
  fare_ref       VARCHAR2(20),
  money_type     VARCHAR2(10),
  payer          VARCHAR2(100),
  user_id        VARCHAR2(20),
  record_time    DATE,
  status         VARCHAR2(1) DEFAULT '0',
  note_no        VARCHAR2(20),
  confirm_time   DATE,
  last_modi_time DATE,
  qty            NUMBER(12,3)
);

CREATE SEQUENCE seq_fms_fare_record START WITH 1000;
CREATE SEQUENCE seq_fms_fare_record_customer START WITH 1000;

-- ---------------------------------------------------------------- pay notes (fms)
-- Same columns in the same order in both tables.

CREATE TABLE fms_pay_note (
  note_no        VARCHAR2(20) NOT NULL PRIMARY KEY,
  payer          VARCHAR2(100),
  bl_no          VARCHAR2(30),
  pay_type       VARCHAR2(2),
  status         VARCHAR2(1),
  remarks        VARCHAR2(500),
  feed_remarks   VARCHAR2(500),
  ship_name      VARCHAR2(100),
  ship_date      DATE,
  cargo_desc     VARCHAR2(500),
  create_user    VARCHAR2(20),
  create_date    DATE,
  last_modi_user VARCHAR2(20),
  last_modi_date DATE,
  submit_user    VARCHAR2(20),
  submit_date    DATE,
  pay_reg_user   VARCHAR2(20),
  pay_reg_time   DATE,
  balance_user   VARCHAR2(20),
  balance_time   DATE,
  feedback_user  VARCHAR2(20),
  feedback_date  DATE
);

CREATE TABLE fms_pay_note_customer (
  note_no        VARCHAR2(20) NOT NULL PRIMARY KEY,
  payer          VARCHAR2(100),
  bl_no          VARCHAR2(30),
  pay_type       VARCHAR2(2),
  status         VARCHAR2(1),
  remarks        VARCHAR2(500),
  feed_remarks   VARCHAR2(500),
  ship_name      VARCHAR2(100),
  ship_date      DATE,
  cargo_desc     VARCHAR2(500),
  create_user    VARCHAR2(20),
  create_date    DATE,
  last_modi_user VARCHAR2(20),
  last_modi_date DATE,
  submit_user    VARCHAR2(20),
  submit_date    DATE,
  pay_reg_user   VARCHAR2(20),
  pay_reg_time   DATE,
  balance_user   VARCHAR2(20),
  balance_time   DATE,
  feedback_user  VARCHAR2(20),
  feedback_date  DATE
);

-- ---------------------------------------------------------------- bills and manifests (bms)

CREATE TABLE bms_manifest_hd (
  manifest_no    VARCHAR2(20) NOT NULL PRIMARY KEY, -- 'MI…' import, 'ME…' export
  manifest_type  VARCHAR2(5),          -- holds I or E, and N or W
  trade_type     VARCHAR2(1),
  ship_id        VARCHAR2(20),
  voyage_no      VARCHAR2(20),
  ar_date        DATE,
  st_date        DATE,
  status         VARCHAR2(1),          -- 'F' filed
  f_status       VARCHAR2(1) DEFAULT '0',
  cf_status      VARCHAR2(1) DEFAULT '0',
  upload_count   NUMBER(5)
);

CREATE TABLE bms_bill_lading (
  bl_no          VARCHAR2(30) NOT NULL PRIMARY KEY,
  manifest_no    VARCHAR2(20),
  company_id     VARCHAR2(20),
  dt_type        VARCHAR2(1),          -- 'F' full, 'E' empty, 'O' bulk goods
  f_status       VARCHAR2(1) DEFAULT '0',
  cf_status      VARCHAR2(1) DEFAULT '0',
  total_gw       NUMBER(12),           -- kg
  total_nw       NUMBER(12),
  total_cbm      NUMBER(12,3),
  total_pkgs     NUMBER(10),
  times          NUMBER(5)
);

CREATE TABLE bms_bl_containers_dt (
  bl_no          VARCHAR2(30) NOT NULL,
  container_no   VARCHAR2(15) NOT NULL,
  PRIMARY KEY (bl_no, container_no)
);

CREATE TABLE bms_bl_cargo_dt (
  bl_no          VARCHAR2(30),
  goods_desc     VARCHAR2(200)
);

CREATE TABLE bms_berth_act (
  berth_in       VARCHAR2(20) NOT NULL PRIMARY KEY,
  ship_id        VARCHAR2(20),
  in_date        DATE,
  in_manifest    VARCHAR2(20),
  out_manifest   VARCHAR2(20),
  f_status       VARCHAR2(1) DEFAULT '0',
  fare_text      NUMBER(14,2),
  confirm_user   VARCHAR2(20),
  confirm_date   DATE
);

CREATE TABLE bms_proxy_req (
  req_no         VARCHAR2(20) NOT NULL PRIMARY KEY,
  bl_no          VARCHAR2(30),
  shipper_id     VARCHAR2(20),
  req_date       DATE,
  opa_date       DATE,
  proxy_type     VARCHAR2(1),
  status         VARCHAR2(1),          -- 'R' withdrawn
  f_status       VARCHAR2(1) DEFAULT '0'
);

CREATE TABLE bms_proxy_container_dt (
  req_no         VARCHAR2(20) NOT NULL,
  container_no   VARCHAR2(15) NOT NULL,
  PRIMARY KEY (req_no, container_no)
);

-- ---------------------------------------------------------------- yard (yms)

CREATE TABLE yms_equipment_receipt (
  req_no         VARCHAR2(20) NOT NULL PRIMARY KEY, -- 'E…'
  req_type       VARCHAR2(1),          -- 'I' in, 'E' out
  er_type        VARCHAR2(1),
  req_date       DATE,
  container_no   VARCHAR2(15),
  bl_no          VARCHAR2(30),
  company_id     VARCHAR2(20),
  status         VARCHAR2(1),          -- 'L' cancelled
  ct_in_status   VARCHAR2(1),
  ct_out_status  VARCHAR2(1),
  f_status       VARCHAR2(1) DEFAULT '0',
  cf_status      VARCHAR2(1) DEFAULT '0',
  c_fare         VARCHAR2(1),
  self           VARCHAR2(1),          -- 'S' own truck, 'O' hired driver, 'W'
  v_company      VARCHAR2(100),
  consignee      VARCHAR2(100),
  consigner      VARCHAR2(100),
  fare_area      VARCHAR2(20),
  double_eir     VARCHAR2(20),
  vehicle1_no    VARCHAR2(20)
);

CREATE TABLE yms_gate_ctrl (
  req_no         VARCHAR2(20) NOT NULL PRIMARY KEY,
  pass_in_time   DATE,
  pass_out_time  DATE,
  vehicle_no     VARCHAR2(20),
  pass_reason    VARCHAR2(1)
);

CREATE TABLE yms_container_history (
  container_no   VARCHAR2(15),
  in_opa_no      VARCHAR2(20),
  ex_opa_no      VARCHAR2(20),
  discharge_date DATE,
  load_date      DATE
);

CREATE TABLE yms_operate_req (
  req_no         VARCHAR2(20) NOT NULL PRIMARY KEY,
  voucher_no     VARCHAR2(20)          -- manifest_no
);

CREATE TABLE yms_subtenancy_req (
  req_no          VARCHAR2(20) NOT NULL PRIMARY KEY,
  subtenancy_date DATE,
  from_company    VARCHAR2(20),
  status          VARCHAR2(1),
  confirm_date    DATE
);

CREATE TABLE yms_subtenancy_container_dt (
  req_no         VARCHAR2(20) NOT NULL,
  container_no   VARCHAR2(15) NOT NULL,
  PRIMARY KEY (req_no, container_no)
);

CREATE TABLE yms_er_destination (
  req_no         VARCHAR2(20),
  address        VARCHAR2(200)
);

-- ---------------------------------------------------------------- master data (gen) and users

CREATE TABLE gen_company (
  company_id     VARCHAR2(20) NOT NULL PRIMARY KEY,
  chn_name       VARCHAR2(100),
  shot_name      VARCHAR2(50)
);

CREATE TABLE gen_container (
  container_no   VARCHAR2(15) NOT NULL PRIMARY KEY,
  ct_size        VARCHAR2(4),
  ct_type        VARCHAR2(4)
);

CREATE TABLE gen_ship (
  ship_id        VARCHAR2(20) NOT NULL PRIMARY KEY,
  chn_name       VARCHAR2(100),
  net_ton        NUMBER(10,2),
  load_ton       NUMBER(10,2),
  total_ton      NUMBER(10,2)
);

-- Definitions read by the GenDefineAct stand-in (flag getByDefType), e.g. def_type 'moneyUnit'.
CREATE TABLE gen_define (
  def_type       VARCHAR2(20) NOT NULL,
  def_code       VARCHAR2(20) NOT NULL,
  def_name       VARCHAR2(100),
  PRIMARY KEY (def_type, def_code)
);

CREATE TABLE sys_users (
  user_id        VARCHAR2(20) NOT NULL PRIMARY KEY,
  company_id     VARCHAR2(20)          -- NULL for terminal staff
);

-- Right codes of each user, read by the sign-in stand-in.
CREATE TABLE sys_user_rights (
  user_id        VARCHAR2(20) NOT NULL,
  right_code     VARCHAR2(10) NOT NULL,
  PRIMARY KEY (user_id, right_code)
);
