-- Sample data for a started program (stand-in for the data of the other modules and for the fare
-- contracts). Load after src/main/resources/ctms/schema.sql. All dates are in November 2026;
-- the contracts STD2026 (standard) and HNT2026 (discount) are valid for 2026 and 2027.
--
--   import manifest MI26110001 (ship S001, arrived 2026-11-02)
--     BLI001  full, HuananTrading (C010001, discount contract HNT2026), TGHU1000001 20GP, TGHU1000002 40GP,
--             devanned 2026-11-12; EIRs E26110001 (TGHU1000001 out, hired driver of FoshanTransport,
--             storage to the gate-out), E26110002 (TGHU1000002 out, own truck, no vehicle company);
--             proxy P26110001 (TGHU1000002)
--     BLI002  bulk goods, PearlExport (C010002), 12000 kg
--   export manifest ME26110001 (ship S001, sails 2026-11-20)
--     BLE001  full, PearlExport, TGHU2000001 20GP; EIR E26110003 (container in 2026-11-10)
--   berth call B26110001 (ship S001, in MI26110001, out ME26110001)
--   users: admin (staff, every right), clerk (staff, no right), cust (HuananTrading)
--   pay note OM261000001 (status 5, one miscellaneous fare) for the customer lists

-- ---------------------------------------------------------------- master data

INSERT INTO gen_company (company_id, chn_name, shot_name) VALUES ('C010001', 'HuananTrading', 'HNT');
INSERT INTO gen_company (company_id, chn_name, shot_name) VALUES ('C010002', 'PearlExport', 'PEX');
INSERT INTO gen_company (company_id, chn_name, shot_name) VALUES ('C010003', 'FoshanTransport', 'FST');

INSERT INTO gen_ship (ship_id, chn_name, net_ton, load_ton, total_ton) VALUES ('S001', 'EverStar', 5000, 8000, 12000);

INSERT INTO gen_container (container_no, ct_size, ct_type) VALUES ('TGHU1000001', '20', 'GP');
INSERT INTO gen_container (container_no, ct_size, ct_type) VALUES ('TGHU1000002', '40', 'GP');
INSERT INTO gen_container (container_no, ct_size, ct_type) VALUES ('TGHU2000001', '20', 'GP');

INSERT INTO gen_define (def_type, def_code, def_name) VALUES ('moneyUnit', 'RMB', '人民币');
INSERT INTO gen_define (def_type, def_code, def_name) VALUES ('moneyUnit', 'USD', '美元');
INSERT INTO gen_define (def_type, def_code, def_name) VALUES ('moneyUnit', 'HKD', '港币');

-- ---------------------------------------------------------------- users and rights

INSERT INTO sys_users (user_id, company_id) VALUES ('admin', NULL);
INSERT INTO sys_users (user_id, company_id) VALUES ('clerk', NULL);
INSERT INTO sys_users (user_id, company_id) VALUES ('cust', 'C010001');

INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7510');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7520');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7530');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7540');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7550');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7560');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7860');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7801');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7802');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7803');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7804');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7805');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7806');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('admin', '7807');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('cust', '7510');
INSERT INTO sys_user_rights (user_id, right_code) VALUES ('cust', '7860');

-- ---------------------------------------------------------------- manifests, bills, berth

INSERT INTO bms_manifest_hd (manifest_no, manifest_type, trade_type, ship_id, voyage_no, ar_date, st_date, status, f_status, cf_status, upload_count)
  VALUES ('MI26110001', 'IW', '2', 'S001', 'V2611I', DATE '2026-11-02', DATE '2026-11-03', 'F', '0', '0', 1);
INSERT INTO bms_manifest_hd (manifest_no, manifest_type, trade_type, ship_id, voyage_no, ar_date, st_date, status, f_status, cf_status, upload_count)
  VALUES ('ME26110001', 'EW', '2', 'S001', 'V2611E', DATE '2026-11-02', DATE '2026-11-20', 'F', '0', '0', 1);

INSERT INTO bms_bill_lading (bl_no, manifest_no, company_id, dt_type, f_status, cf_status, total_gw, total_nw, total_cbm, total_pkgs, times)
  VALUES ('BLI001', 'MI26110001', 'C010001', 'F', '0', '0', 18000, 17500, 52.5, 320, 1);
INSERT INTO bms_bill_lading (bl_no, manifest_no, company_id, dt_type, f_status, cf_status, total_gw, total_nw, total_cbm, total_pkgs, times)
  VALUES ('BLI002', 'MI26110001', 'C010002', 'O', '0', '0', 12000, 11800, 30, 60, 1);
INSERT INTO bms_bill_lading (bl_no, manifest_no, company_id, dt_type, f_status, cf_status, total_gw, total_nw, total_cbm, total_pkgs, times)
  VALUES ('BLE001', 'ME26110001', 'C010002', 'F', '0', '0', 9000, 8800, 25, 400, 1);

INSERT INTO bms_bl_containers_dt (bl_no, container_no) VALUES ('BLI001', 'TGHU1000001');
INSERT INTO bms_bl_containers_dt (bl_no, container_no) VALUES ('BLI001', 'TGHU1000002');
INSERT INTO bms_bl_containers_dt (bl_no, container_no) VALUES ('BLE001', 'TGHU2000001');

INSERT INTO bms_bl_cargo_dt (bl_no, goods_desc) VALUES ('BLI001', 'FURNITURE');
INSERT INTO bms_bl_cargo_dt (bl_no, goods_desc) VALUES ('BLI002', 'STEEL PIPES');
INSERT INTO bms_bl_cargo_dt (bl_no, goods_desc) VALUES ('BLE001', 'CERAMIC TILES');

INSERT INTO bms_berth_act (berth_in, ship_id, in_date, in_manifest, out_manifest, f_status)
  VALUES ('B26110001', 'S001', TIMESTAMP '2026-11-02 06:00:00', 'MI26110001', 'ME26110001', '0');

INSERT INTO bms_proxy_req (req_no, bl_no, shipper_id, req_date, opa_date, proxy_type, status, f_status)
  VALUES ('P26110001', 'BLI001', 'C010001', DATE '2026-11-24', DATE '2026-11-26', 'C', 'A', '0');
INSERT INTO bms_proxy_container_dt (req_no, container_no) VALUES ('P26110001', 'TGHU1000002');

-- ---------------------------------------------------------------- yard: EIRs, gate, history
-- Import: the containers come in with the discharge operation OPI2611001, are devanned on
-- 2026-11-12 and go out with E26110001 (storage from the devanning to the gate-out, as it is a new
-- container, ct_in_status 'N') and E26110002. Export: TGHU2000001 comes in full with E26110003 on
-- 2026-11-10 and is loaded with OPE2611001 on the sailing day 2026-11-20.

INSERT INTO yms_equipment_receipt (req_no, req_type, er_type, req_date, container_no, bl_no, company_id, status, ct_in_status, ct_out_status,
    f_status, cf_status, c_fare, self, v_company, consignee, consigner, fare_area, double_eir, vehicle1_no)
  VALUES ('E26110001', 'I', 'N', TIMESTAMP '2026-11-25 09:00:00', 'TGHU1000001', 'BLI001', 'C010001', 'A', 'N', 'F',
    '0', '0', '1', 'O', 'FoshanTransport', 'HuananTrading', NULL, 'FS', NULL, 'GD-E1234');
INSERT INTO yms_equipment_receipt (req_no, req_type, er_type, req_date, container_no, bl_no, company_id, status, ct_in_status, ct_out_status,
    f_status, cf_status, c_fare, self, v_company, consignee, consigner, fare_area, double_eir, vehicle1_no)
  VALUES ('E26110002', 'I', 'N', TIMESTAMP '2026-11-26 14:00:00', 'TGHU1000002', 'BLI001', 'C010001', 'A', NULL, 'F',
    '0', '0', '0', 'S', NULL, 'HuananTrading', NULL, NULL, NULL, 'GD-E5678');
INSERT INTO yms_equipment_receipt (req_no, req_type, er_type, req_date, container_no, bl_no, company_id, status, ct_in_status, ct_out_status,
    f_status, cf_status, c_fare, self, v_company, consignee, consigner, fare_area, double_eir, vehicle1_no)
  VALUES ('E26110003', 'E', 'N', TIMESTAMP '2026-11-10 08:00:00', 'TGHU2000001', 'BLE001', 'C010002', 'A', NULL, 'F',
    '0', '0', '1', 'O', 'FoshanTransport', 'PearlExport', 'PearlExport', 'FS', NULL, 'GD-E9012');

INSERT INTO yms_gate_ctrl (req_no, pass_in_time, pass_out_time, vehicle_no, pass_reason)
  VALUES ('E26110001', TIMESTAMP '2026-11-25 09:30:00', TIMESTAMP '2026-11-25 10:10:00', 'GD-E1234', 'S');
INSERT INTO yms_gate_ctrl (req_no, pass_in_time, pass_out_time, vehicle_no, pass_reason)
  VALUES ('E26110002', TIMESTAMP '2026-11-26 14:10:00', TIMESTAMP '2026-11-26 14:40:00', 'GD-E5678', 'S');
INSERT INTO yms_gate_ctrl (req_no, pass_in_time, pass_out_time, vehicle_no, pass_reason)
  VALUES ('E26110003', TIMESTAMP '2026-11-10 08:30:00', TIMESTAMP '2026-11-10 09:00:00', 'GD-E9012', 'S');

INSERT INTO yms_er_destination (req_no, address) VALUES ('E26110001', 'Foshan Nanhai');
INSERT INTO yms_er_destination (req_no, address) VALUES ('E26110003', 'Guangzhou Huangpu');

-- Yard operations of the two manifests (voucher_no = manifest_no).
INSERT INTO yms_operate_req (req_no, voucher_no) VALUES ('OPI2611001', 'MI26110001');
INSERT INTO yms_operate_req (req_no, voucher_no) VALUES ('OPE2611001', 'ME26110001');

INSERT INTO yms_container_history (container_no, in_opa_no, ex_opa_no, discharge_date, load_date)
  VALUES ('TGHU1000001', 'OPI2611001', 'E26110001', DATE '2026-11-12', NULL);
INSERT INTO yms_container_history (container_no, in_opa_no, ex_opa_no, discharge_date, load_date)
  VALUES ('TGHU1000002', 'OPI2611001', 'E26110002', DATE '2026-11-12', NULL);
INSERT INTO yms_container_history (container_no, in_opa_no, ex_opa_no, discharge_date, load_date)
  VALUES ('TGHU2000001', 'E26110003', 'OPE2611001', DATE '2026-11-10', DATE '2026-11-20');

-- ---------------------------------------------------------------- fare codes and contracts

INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('D001', '堆存费', 'D', 'N', 'YARD');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('D002', '进口堆存费', 'D', 'N', 'YARD');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('G001', '柜成本费', 'G', 'N', 'PORT');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('G002', '无纸化费', 'G', 'N', 'PORT');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('G008', '出口吊柜费', 'G', 'N', 'PORT');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('O001', '单证费', 'O', 'N', 'OTHER');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('O002', '杂费', 'O', 'N', 'OTHER');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('Q001', '车辆运输费', 'Q', 'N', 'TRANS');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('Q003', '车辆管理费', 'Q', 'N', 'TRANS');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('Q005', '交接单打单费', 'Q', 'N', 'TRANS');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('S01', '船舶港务费', 'K', 'N', 'SHIP');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('S02', '舱单箱量费', 'K', 'N', 'SHIP');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('S03', '系解缆费', 'K', 'N', 'SHIP');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('SC', '代运提柜费', 'C', 'N', 'TRANS');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('Z001', '港口作业包干费', 'Z', 'N', 'PORT');
INSERT INTO fms_fare_setup (fare_cd, fare_name, opa_type, fare_type, fin_type) VALUES ('Z002', '散货港杂费', 'Z', 'N', 'PORT');

-- STD2026 is the standard contract the fare computation uses (items are expressions). STANDARD is the
-- per-condition list that FareStandard reads (every item a plain number); it is the 2025 list, so no
-- computation of the sample's 2026 dates picks it.
INSERT INTO fms_fare_a_hd (contract_no, standard, valid_s_date, valid_e_date) VALUES ('STANDARD', '0', DATE '2025-01-01', DATE '2025-12-31');
INSERT INTO fms_fare_a_hd (contract_no, standard, valid_s_date, valid_e_date) VALUES ('STD2026', '0', DATE '2026-01-01', DATE '2027-12-31');
INSERT INTO fms_fare_a_hd (contract_no, standard, valid_s_date, valid_e_date) VALUES ('HNT2026', '1', DATE '2026-01-01', DATE '2027-12-31');

INSERT INTO fms_fare_a_payer (contract_no, payer, status, last_modi_time) VALUES ('HNT2026', 'C010001', '1', NULL);

-- Items of the standard contract STD2026. fare_value is an expression: $V{1} size and $V{2} type (quoted),
-- $V{3} gross weight, $V{E} storage days, $V{7} ship net tonnage, $V{A} containers of a manifest.
-- Storage items name their free days after the first '-'.
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST01', 'STD2026', 'D001', '($V{E}-5)>0?($V{E}-5)*($V{1}==''20''?6:12):0', NULL, 'RMB', 1, 'E', NULL, NULL, NULL, 'G', 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST02', 'STD2026', 'D002', '($V{E}-3)>0?($V{E}-3)*($V{1}==''20''?8:16):0', NULL, 'RMB', 1, 'I', NULL, NULL, NULL, 'G', 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST03', 'STD2026', 'G001', '$V{1}==''20''?200:300', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, 'G', 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST04', 'STD2026', 'G002', '50', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'B', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST05', 'STD2026', 'G008', '$V{1}==''20''?80:120', NULL, 'RMB', 1, 'E', NULL, NULL, NULL, 'G', 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST06', 'STD2026', 'O001', '30', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'B', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST07', 'STD2026', 'Q001', '$V{1}==''20''?350:500', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'C', NULL, 'FS', 'O');
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST08', 'STD2026', 'Q003', '$V{1}==''20''?20:30', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST09', 'STD2026', 'Q005', '10', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'C', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST10', 'STD2026', 'S01', '$V{7}*0.3', ';', 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'S', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST11', 'STD2026', 'S02', '$V{A}*15', ';', 'RMB', 1, NULL, 'A', NULL, NULL, NULL, 'M', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST12', 'STD2026', 'S03', '500', ';', 'RMB', 1, NULL, NULL, NULL, NULL, NULL, 'O', NULL, NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST16', 'STD2026', 'Z001', '$V{1}==''20''?100:150', NULL, 'RMB', 1, NULL, NULL, NULL, 'U', 'G', 'C', 'F', NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST17', 'STD2026', 'Z002', '$V{3}*8/1000', NULL, 'RMB', 1, NULL, NULL, NULL, NULL, 'B', 'B', NULL, NULL, NULL);
-- STANDARD: SC keyed by condition 'status;size;type;' (read by FareStandard), so its values are plain numbers.
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST13', 'STANDARD', 'SC', '150', 'F;20;GP;', 'RMB', 1, NULL, NULL, NULL, NULL, 'G', 'C', 'F', NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST14', 'STANDARD', 'SC', '220', 'F;40;GP;', 'RMB', 1, NULL, NULL, NULL, NULL, 'G', 'C', 'F', NULL, NULL);
INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value, io_type, trade_type, ship_load, spec_condition, cargo_type, fare_unit, ct_status, fare_area, driver_type)
  VALUES ('ST15', 'STANDARD', 'SC', '80', 'E;20;;', 'RMB', 1, NULL, NULL, NULL, NULL, 'G', 'C', 'E', NULL, NULL);

-- Discount contract of HuananTrading: percent of the standard items.
INSERT INTO fms_fare_a_discount (contract_no, seq, discount) VALUES ('HNT2026', 'ST02', 50);
INSERT INTO fms_fare_a_discount (contract_no, seq, discount) VALUES ('HNT2026', 'ST03', 90);
INSERT INTO fms_fare_a_discount (contract_no, seq, discount) VALUES ('HNT2026', 'ST08', 80);

-- ---------------------------------------------------------------- one settled-out pay note

INSERT INTO fms_pay_note (note_no, payer, bl_no, pay_type, status, remarks, create_user, create_date, submit_user, submit_date)
  VALUES ('OM261000001', 'HuananTrading', NULL, 'M', '5', 'October lashing', 'admin', TIMESTAMP '2026-10-20 10:00:00', 'admin', TIMESTAMP '2026-10-21 09:00:00');
INSERT INTO fms_fare_record (record_no, condition, fare_cd, fare_value, fare_exp, fare_date, money_type, payer, user_id, record_time, status, note_no, confirm_time)
  VALUES (1, 'lashing 2 x 100', 'O002', 200, '2*100', DATE '2026-10-20', 'RMB', 'HuananTrading', 'admin', TIMESTAMP '2026-10-20 09:00:00', '2', 'OM261000001', TIMESTAMP '2026-10-20 10:00:00');
