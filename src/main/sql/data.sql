-- The plainest data the app needs to run: one office (1) with one storehouse (1), the
-- administrator ADMIN (code '00', no password), the clerks CLERK (code '01', password '1234',
-- no permissions granted) and NIGHT (code '02', shut out by an access window), two sale
-- customers, a product class, three products with barcodes, one card company and the options the app reads at login. Loaded after schema.sql.

INSERT INTO options (optname, optvalue) VALUES
	('접속제한시간사용', '1'),
	('특별단가사용', '1'),
	('특별단가적용방식1', '0'),
	('원단위처리', '0'),
	('단가소수점수', '0'),
	('수량소수점수', '0'),
	('금액소수점수', '0'),
	('세트관리', '0'),
	('전표수정로그기록', '0'),
	('POS_CCODE_1', '000001'),
	('매입상품검색필터', '7'),
	('매출상품검색필터', '7');

INSERT INTO office (code, compname, ceoname, compsn, addr1, addr2, telno1) VALUES
	(1, '도르타로상회', '홍길동', '123-45-67890', '서울특별시 중구 세종대로 1', '1층', '02-123-4567');

INSERT INTO storehouse (code, name, hidden, telno, addr1) VALUES
	(1, '본점창고', 0, '02-123-4567', '서울특별시 중구 세종대로 1');

INSERT INTO office_store (ocode, scode) VALUES (1, 1);

INSERT INTO pclass (code, name, plevel) VALUES ('0001', '일반상품', 2);

INSERT INTO crcard (code, name, fee, setday, hidden) VALUES (1, '신한카드', 1.5, 0, 0);

INSERT INTO local_user (code, name, ocode, hidden, loginid, passwd, hpno, scode) VALUES
	('00', '관리자', 1, 0, 'ADMIN', '', '010-0000-0000', 1),
	('01', '김직원', 1, 0, 'CLERK', '1234', '010-1111-2222', 1),
	('02', '이야간', 1, 0, 'NIGHT', '1234', '010-3333-4444', 1);

-- access restriction is on (접속제한시간사용 = 1): NIGHT is shut out all day, CLERK has no window
INSERT INTO security_time (ucode, stime1, etime1, stime2, etime2, isuse) VALUES
	('02', '00:00', '23:59', '00:00', '00:00', 1);

-- the menus whose permissions the app loads for a non-ADMIN employee; no priv_menu rows, so
-- CLERK is granted none (CUSTCHARGE2 not granted: CLERK sees only the customers in his charge)
INSERT INTO app_menu (menuid, menuname) VALUES
	('M01', 'BUYPRICEHIDE'), ('M02', 'PROD_SAVE'), ('M03', 'CUST_SAVE'),
	('M04', 'FRMSLIP_SALE_S'), ('M05', 'FRMSLIP_SALE_B'), ('M06', 'FRMSLIP_SALE_S_ED'),
	('M07', 'FRMRPT_SALE_DATE_S'), ('M08', 'FRMRPT_SALE_DATE_B'), ('M09', 'FRMSLIP_ORD_S'),
	('M10', 'FRMSLIP_ORD_B'), ('M11', 'FRMRPT_ORD_DATE_S'), ('M12', 'FRMRPT_ORD_DATE_B'),
	('M13', 'FRMRPT_BALN_S'), ('M14', 'FRMRPT_BALN_B'), ('M15', 'FRMRPT_INVNFAST'),
	('M16', 'FRMSLIP_INVNMOVE'), ('M17', 'FRMSLIP_INVNMOVE_PLAN'), ('M18', 'FRMRPT_INVNCHK'),
	('M19', 'CUSTCHARGE2'), ('M20', 'PDA_TRADE_PRICE_EDIT'), ('M21', 'FRMSLIP_RECV_S'),
	('M22', 'FRMSLIP_RECV_B'), ('M23', 'FRMSLIP_ORD_S_SEARCH');

-- 000001 is the POS default customer (option POS_CCODE_1); 000002 is in CLERK's charge
INSERT INTO customer (code, ocode, compname, compalias, ceoname, compsn, telno1, hpno, addr1,
		salestop, part, charge, taxmode, hidden, custshare, curn_baln_sale) VALUES
	('000001', 1, '일반고객', '일반고객', '', '', '', '', '', 0, 1, '00', 1, 0, 0, 0),
	('000002', 1, '가나다마트', '가나다', '김철수', '234-56-78901', '02-555-1234', '010-5555-1234',
		'서울특별시 종로구 종로 2', 0, 1, '01', 1, 0, 0, 0);

-- taxmode 1 taxable, 0 tax-free
INSERT INTO product_m (code, bcode, name, norm, unit, classcode, taxmode, hidden, bmanage, ptype) VALUES
	('P0001', '8801234567893', '생수', '500ml', '병', '0001', 1, 0, 0, 0),
	('P0002', '8801234567909', '컵라면', '110g', '개', '0001', 1, 0, 0, 0),
	('P0003', '8801234567916', '바나나', '1송이', '송이', '0001', 0, 0, 0, 0);

INSERT INTO product_d (pcode, ocode, saleprice, buyprice) VALUES
	('P0001', 1, 1100, 700),
	('P0002', 1, 1500, 1000),
	('P0003', 1, 3300, 2500);

INSERT INTO invn_real (pcode, ocode, scode, qnt) VALUES
	('P0001', 1, 1, 100),
	('P0002', 1, 1, 100),
	('P0003', 1, 1, 100);

-- issue 7 (manage screens): customers C7xxx in a group, products P7xxx in class 0707, storehouses 7x
INSERT INTO custgroup (code, name) VALUES (7, '칠번그룹7');

INSERT INTO customer (code, ocode, compname, compalias, ceoname, telno1, hpno, part, charge, gcode,
		curn_baln_sale) VALUES
	('C7001', 1, '칠성상사7', '칠성7', '나칠성', '02-700-7001', '010-7000-7001', 1, '00', 7, 7700),
	('C7002', 1, '칠보상회7', '칠보7', '가칠보', '02-700-7002', '010-7000-7002', 1, '00', 0, 0);

INSERT INTO pclass (code, name, plevel) VALUES ('0707', '칠번부류7', 2);

INSERT INTO product_m (code, bcode, name, norm, unit, classcode, bigo) VALUES
	('P7001', '8807000070011', '칠번사과7', '1kg', '봉', '0707', '칠번비고7'),
	('P7002', '8807000070028', '칠번배7', '2kg', '봉', '0707', ''),
	('P7003', '8807000070035', '칠번감7', '3kg', '봉', '0001', '');

INSERT INTO product_d (pcode, ocode, saleprice, buyprice) VALUES
	('P7001', 1, 7100, 5000),
	('P7002', 1, 7200, 5000),
	('P7003', 1, 7300, 5000);

INSERT INTO invn_real (pcode, ocode, scode, qnt) VALUES
	('P7001', 1, 1, 71),
	('P7002', 1, 1, 72);

INSERT INTO storehouse (code, name, hidden, telno, hpno, addr1, addr2, bigo) VALUES
	(71, '칠번창고7', 0, '02-700-0071', '', '서울특별시 중구 칠번로 71', '2층', '칠번비고7'),
	(72, '칠번별관7', 0, '', '010-700-0072', '서울특별시 중구 칠번로 72', '3층', '');

-- issue 4 (sale screen): 400001 a default customer with a receivable (set as pos_ccode), 400002 stopped,
-- 400003 the customer the sale-screen tests sell to (special price 2500 for P4002), 400004 one to move a slip to; storehouse 4;
-- products P4001-P4005 in their own class 0004 (P4004 tax-free)
INSERT INTO customer (code, ocode, compname, compalias, telno1, salestop, part, charge, taxmode, curn_baln_sale) VALUES
	('400001', 1, '사과상회4', '사과상회4', '02-400-0001', 0, 1, '00', 1, 12000),
	('400002', 1, '중지상회4', '중지상회4', '02-400-0002', 1, 1, '00', 1, 0),
	('400003', 1, '배상회4', '배상회4', '02-400-0003', 0, 1, '00', 1, 0),
	('400004', 1, '감상회4', '감나무4', '02-400-0004', 0, 1, '00', 1, 0);

INSERT INTO storehouse (code, name, hidden, telno, addr1) VALUES
	(4, '이층창고4', 0, '02-400-0004', '서울특별시 중구 세종대로 4');

INSERT INTO pclass (code, name, plevel) VALUES ('0004', '과일주스4', 2);

INSERT INTO product_m (code, bcode, name, norm, unit, classcode, taxmode) VALUES
	('P4001', '8804000000011', '사과주스4', '1L', '병', '0004', 1),
	('P4002', '8804000000028', '포도주스4', '1L', '병', '0004', 1),
	('P4003', '8804000000035', '배주스4', '1L', '병', '0004', 1),
	('P4004', '8804000000042', '귤주스4', '1L', '병', '0004', 0),
	('P4005', '8804000000059', '감주스4', '1L', '병', '0004', 1);

INSERT INTO product_d (pcode, ocode, saleprice, buyprice) VALUES
	('P4001', 1, 2000, 1000), ('P4002', 1, 3000, 1500), ('P4003', 1, 1000, 500),
	('P4004', 1, 1200, 600), ('P4005', 1, 1500, 700);

INSERT INTO special_price (ccode, pcode, part, amount, edate) VALUES ('400003', 'P4002', 1, 2500, '');

-- issue 18: a customer whose code holds a quote, set as the POS customer
INSERT INTO customer (code, ocode, compname, compalias, telno1, salestop, part, charge, taxmode) VALUES
	('O''18001', 1, '따옴표상회18', '따옴표상회18', '02-180-0001', 0, 1, '00', 1);
