-- Schema of the POS back-end database: every table and column the app's SQL uses
-- (Login2Act, SaleAct, SlipSearchAct, ReceiveAct, CardSignAct, CashReceiptAct, ...),
-- plus the columns the server-side procedures (sql_sale_ins, sql_recv_ins, login_user) keep.
-- Numbers the app reads with getInt/getDouble are NOT NULL; strings default to ''.
-- Dates are CHAR(10) 'yyyy-MM-dd', as the app sends and compares them.
-- Run inside the target database (the start script makes `pos`, utf8mb4).

-- settings read at login (optvalue: integer text for most names)
CREATE TABLE options (
	optname VARCHAR(100) NOT NULL PRIMARY KEY,
	optvalue VARCHAR(200) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- office (business place)
CREATE TABLE office (
	code INT NOT NULL PRIMARY KEY,
	compname VARCHAR(100) NOT NULL DEFAULT '',
	ceoname VARCHAR(50) NOT NULL DEFAULT '',
	compsn VARCHAR(20) NOT NULL DEFAULT '',
	addr1 VARCHAR(200) NOT NULL DEFAULT '',
	addr2 VARCHAR(200) NOT NULL DEFAULT '',
	telno1 VARCHAR(30) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE storehouse (
	code INT NOT NULL PRIMARY KEY,
	name VARCHAR(100) NOT NULL DEFAULT '',
	hidden INT NOT NULL DEFAULT 0,
	telno VARCHAR(30) NOT NULL DEFAULT '',
	fax VARCHAR(30) NOT NULL DEFAULT '',
	hpno VARCHAR(30) NOT NULL DEFAULT '',
	zipcode VARCHAR(10) NOT NULL DEFAULT '',
	addr1 VARCHAR(200) NOT NULL DEFAULT '',
	addr2 VARCHAR(200) NOT NULL DEFAULT '',
	bigo VARCHAR(200) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- which storehouses an office lists
CREATE TABLE office_store (
	ocode INT NOT NULL,
	scode INT NOT NULL,
	PRIMARY KEY (ocode, scode)
) DEFAULT CHARSET=utf8mb4;

-- product classes (the app lists plevel 2)
CREATE TABLE pclass (
	code VARCHAR(20) NOT NULL PRIMARY KEY,
	name VARCHAR(100) NOT NULL DEFAULT '',
	plevel INT NOT NULL DEFAULT 2
) DEFAULT CHARSET=utf8mb4;

-- card companies; fee in percent (CardSignAct inserts code NULL into an empty table)
CREATE TABLE crcard (
	code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(100) NOT NULL DEFAULT '',
	fee DOUBLE NOT NULL DEFAULT 0,
	setday INT NOT NULL DEFAULT 0,
	hidden INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE bankbook (
	code VARCHAR(20) NOT NULL PRIMARY KEY,
	bkname VARCHAR(100) NOT NULL DEFAULT '',
	`number` VARCHAR(50) NOT NULL DEFAULT '',
	name VARCHAR(100) NOT NULL DEFAULT '',
	ocode INT NOT NULL DEFAULT 1,
	hidden INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- employees; passwd, hpno and scode are the sign-in service's (login_user.php)
CREATE TABLE local_user (
	code VARCHAR(10) NOT NULL PRIMARY KEY,
	name VARCHAR(50) NOT NULL DEFAULT '',
	ocode INT NOT NULL DEFAULT 1,
	hidden INT NOT NULL DEFAULT 0,
	loginid VARCHAR(30) NOT NULL DEFAULT '',
	passwd VARCHAR(64) NOT NULL DEFAULT '',
	hpno VARCHAR(30) NOT NULL DEFAULT '',
	scode INT NOT NULL DEFAULT 1,
	UNIQUE KEY (loginid)
) DEFAULT CHARSET=utf8mb4;

-- allowed sign-in hours per employee, 'HH:MM'
CREATE TABLE security_time (
	ucode VARCHAR(10) NOT NULL PRIMARY KEY,
	stime1 CHAR(5) NOT NULL DEFAULT '00:00',
	etime1 CHAR(5) NOT NULL DEFAULT '00:00',
	stime2 CHAR(5) NOT NULL DEFAULT '00:00',
	etime2 CHAR(5) NOT NULL DEFAULT '00:00',
	isuse INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- permissions: a menu name with a priv_menu row for the employee is granted
CREATE TABLE app_menu (
	menuid VARCHAR(20) NOT NULL PRIMARY KEY,
	menuname VARCHAR(50) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE priv_menu (
	menuid VARCHAR(20) NOT NULL,
	ucode VARCHAR(10) NOT NULL,
	PRIMARY KEY (menuid, ucode)
) DEFAULT CHARSET=utf8mb4;

-- customers; part 0 buy, 1 sale, 2 both; taxmode 0 exempt, 1 VAT included, 2 VAT added;
-- curn_baln_sale is the receivable, kept by the sale and receipt procedures
CREATE TABLE customer (
	code VARCHAR(20) NOT NULL PRIMARY KEY,
	code2 VARCHAR(20) NOT NULL DEFAULT '',
	ocode INT NOT NULL DEFAULT 1,
	compname VARCHAR(100) NOT NULL DEFAULT '',
	compalias VARCHAR(100) NOT NULL DEFAULT '',
	ceoname VARCHAR(50) NOT NULL DEFAULT '',
	compsn VARCHAR(20) NOT NULL DEFAULT '',
	telno1 VARCHAR(30) NOT NULL DEFAULT '',
	fax VARCHAR(30) NOT NULL DEFAULT '',
	hpno VARCHAR(30) NOT NULL DEFAULT '',
	email VARCHAR(100) NOT NULL DEFAULT '',
	zipcode VARCHAR(10) NOT NULL DEFAULT '',
	addr1 VARCHAR(200) NOT NULL DEFAULT '',
	addr2 VARCHAR(200) NOT NULL DEFAULT '',
	bigo VARCHAR(200) NOT NULL DEFAULT '',
	note VARCHAR(200) NOT NULL DEFAULT '',
	salestop INT NOT NULL DEFAULT 0,
	part INT NOT NULL DEFAULT 1,
	charge VARCHAR(10) NOT NULL DEFAULT '',
	taxmode INT NOT NULL DEFAULT 1,
	hidden INT NOT NULL DEFAULT 0,
	custshare INT NOT NULL DEFAULT 0,
	gcode INT NOT NULL DEFAULT 0,
	curn_baln_sale DOUBLE NOT NULL DEFAULT 0,
	curn_baln_buy DOUBLE NOT NULL DEFAULT 0,
	multypriceno INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE custgroup (
	code INT NOT NULL PRIMARY KEY,
	name VARCHAR(100) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- products (no saleprice/buyprice/stock/total columns here: the app's a.* selects add those labels)
CREATE TABLE product_m (
	code VARCHAR(20) NOT NULL PRIMARY KEY,
	code2 VARCHAR(20) NOT NULL DEFAULT '',
	bcode VARCHAR(30) NOT NULL DEFAULT '',
	bcode2 VARCHAR(30) NOT NULL DEFAULT '',
	bcode3 VARCHAR(30) NOT NULL DEFAULT '',
	bcode4 VARCHAR(30) NOT NULL DEFAULT '',
	bcode5 VARCHAR(30) NOT NULL DEFAULT '',
	bcode6 VARCHAR(30) NOT NULL DEFAULT '',
	name VARCHAR(100) NOT NULL DEFAULT '',
	norm VARCHAR(100) NOT NULL DEFAULT '',
	unit VARCHAR(20) NOT NULL DEFAULT '',
	bigo VARCHAR(200) NOT NULL DEFAULT '',
	classcode VARCHAR(20) NOT NULL DEFAULT '0001',
	taxmode INT NOT NULL DEFAULT 1,
	hidden INT NOT NULL DEFAULT 0,
	bmanage INT NOT NULL DEFAULT 0,
	ptype INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- prices per office
CREATE TABLE product_d (
	pcode VARCHAR(20) NOT NULL,
	ocode INT NOT NULL,
	saleprice DOUBLE NOT NULL DEFAULT 0,
	buyprice DOUBLE NOT NULL DEFAULT 0,
	baseprice DOUBLE NOT NULL DEFAULT 0,
	PRIMARY KEY (pcode, ocode)
) DEFAULT CHARSET=utf8mb4;

-- stock (read only when the app's 'show stock' preference is on)
CREATE TABLE invn_real (
	pcode VARCHAR(20) NOT NULL,
	ocode INT NOT NULL,
	scode INT NOT NULL,
	qnt DOUBLE NOT NULL DEFAULT 0,
	PRIMARY KEY (pcode, ocode, scode)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE custprodmatch (
	pcode VARCHAR(20) NOT NULL,
	ccode VARCHAR(20) NOT NULL,
	btype INT NOT NULL DEFAULT 1,
	PRIMARY KEY (pcode, ccode, btype)
) DEFAULT CHARSET=utf8mb4;

-- special prices per customer and product; edate '' = open-ended
CREATE TABLE special_price (
	ccode VARCHAR(20) NOT NULL,
	pcode VARCHAR(20) NOT NULL,
	part INT NOT NULL DEFAULT 1,
	amount DOUBLE NOT NULL DEFAULT 0,
	edate VARCHAR(10) NOT NULL DEFAULT '',
	PRIMARY KEY (ccode, pcode, part)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE multy_price (
	pcode VARCHAR(20) NOT NULL,
	pseq INT NOT NULL,
	part INT NOT NULL DEFAULT 1,
	ocode INT NOT NULL DEFAULT 1,
	price DOUBLE NOT NULL DEFAULT 0,
	pricetype INT NOT NULL DEFAULT 0,
	PRIMARY KEY (pcode, pseq, part, ocode)
) DEFAULT CHARSET=utf8mb4;

-- sale lines, written by sql_sale_ins / sql_sale_edit2 / sql_sale_del;
-- deallistno is the slip number (12 characters), dealtime 'HHMM'
CREATE TABLE sale (
	code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dealdate CHAR(10) NOT NULL DEFAULT '',
	dealtime VARCHAR(8) NOT NULL DEFAULT '',
	ccode VARCHAR(20) NOT NULL DEFAULT '',
	scode INT NOT NULL DEFAULT 0,
	ocode INT NOT NULL DEFAULT 0,
	deallistno VARCHAR(20) NOT NULL DEFAULT '',
	pcode VARCHAR(20) NOT NULL DEFAULT '',
	pname VARCHAR(100) NOT NULL DEFAULT '',
	pnorm VARCHAR(100) NOT NULL DEFAULT '',
	qnt DOUBLE NOT NULL DEFAULT 0,
	price DOUBLE NOT NULL DEFAULT 0,
	amount DOUBLE NOT NULL DEFAULT 0,
	tax DOUBLE NOT NULL DEFAULT 0,
	dc DOUBLE NOT NULL DEFAULT 0,
	total DOUBLE NOT NULL DEFAULT 0,
	regucode VARCHAR(10) NOT NULL DEFAULT '',
	charge VARCHAR(10) NOT NULL DEFAULT '',
	boxqnt DOUBLE NOT NULL DEFAULT 0,
	piceqnt DOUBLE NOT NULL DEFAULT 0,
	prnbigo VARCHAR(200) NOT NULL DEFAULT '',
	KEY (deallistno),
	KEY (dealdate)
) DEFAULT CHARSET=utf8mb4;

-- log of edited/deleted sale lines, written by the app (part 0 before, 1 after, 2 deleted)
CREATE TABLE sale_log (
	logno INT NOT NULL,
	part INT NOT NULL DEFAULT 0,
	saleno VARCHAR(20) NOT NULL DEFAULT '',
	ocode INT NOT NULL DEFAULT 0,
	scode INT NOT NULL DEFAULT 0,
	ccode VARCHAR(20) NOT NULL DEFAULT '',
	pcode VARCHAR(20) NOT NULL DEFAULT '',
	qnt DOUBLE NOT NULL DEFAULT 0,
	price DOUBLE NOT NULL DEFAULT 0,
	amount DOUBLE NOT NULL DEFAULT 0,
	tax DOUBLE NOT NULL DEFAULT 0,
	dc DOUBLE NOT NULL DEFAULT 0,
	total DOUBLE NOT NULL DEFAULT 0,
	dealdate CHAR(10) NOT NULL DEFAULT '',
	logtime VARCHAR(14) NOT NULL DEFAULT '',
	regucode VARCHAR(10) NOT NULL DEFAULT '',
	KEY (logno)
) DEFAULT CHARSET=utf8mb4;

-- held sales, written by the app (no total/pname/pnorm columns: the app's selects add those labels)
CREATE TABLE salehold (
	holdno CHAR(8) NOT NULL,
	seq INT NOT NULL,
	scode INT NOT NULL DEFAULT 0,
	charge VARCHAR(10) NOT NULL DEFAULT '',
	dealdate CHAR(10) NOT NULL DEFAULT '',
	dealtime CHAR(6) NOT NULL DEFAULT '',
	ccode VARCHAR(20) NOT NULL DEFAULT '',
	pcode VARCHAR(20) NOT NULL DEFAULT '',
	qnt DOUBLE NOT NULL DEFAULT 0,
	price DOUBLE NOT NULL DEFAULT 0,
	amount DOUBLE NOT NULL DEFAULT 0,
	tax DOUBLE NOT NULL DEFAULT 0,
	dc DOUBLE NOT NULL DEFAULT 0,
	KEY (dealdate, holdno)
) DEFAULT CHARSET=utf8mb4;

-- payments, written by sql_recv_ins; type 1 cash, 5 card; deallistno '' = payment without a slip;
-- cancel_flag 0 live, 1 cancelled original, 2 cancelling copy; ret_pair_code 0 or the paired code
CREATE TABLE receive (
	code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dealdate CHAR(10) NOT NULL DEFAULT '',
	dealtime VARCHAR(8) NOT NULL DEFAULT '',
	deallistno VARCHAR(20) NOT NULL DEFAULT '',
	ccode VARCHAR(20) NOT NULL DEFAULT '',
	ocode INT NOT NULL DEFAULT 0,
	`type` INT NOT NULL DEFAULT 1,
	subcode VARCHAR(20) NOT NULL DEFAULT '',
	subMemo VARCHAR(100) NOT NULL DEFAULT '',
	amount DOUBLE NOT NULL DEFAULT 0,
	dc DOUBLE NOT NULL DEFAULT 0,
	savepoint DOUBLE NOT NULL DEFAULT 0,
	usepoint DOUBLE NOT NULL DEFAULT 0,
	bigo VARCHAR(200) NOT NULL DEFAULT '',
	fee DOUBLE NOT NULL DEFAULT 0,
	cancel_flag INT NOT NULL DEFAULT 0,
	ret_pair_code INT NOT NULL DEFAULT 0,
	regucode VARCHAR(10) NOT NULL DEFAULT '',
	KEY (deallistno),
	KEY (dealdate)
) DEFAULT CHARSET=utf8mb4;

-- VAN requests (card / cash receipt); code first: the app reads it as the first column of SELECT *
CREATE TABLE vanindata (
	code INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ocode INT NOT NULL DEFAULT 0,
	fcode VARCHAR(20) NOT NULL DEFAULT '',
	cashcard CHAR(1) NOT NULL DEFAULT '0',
	sno VARCHAR(40) NOT NULL DEFAULT '',
	danno VARCHAR(40) NOT NULL DEFAULT '',
	cardgu VARCHAR(2) NOT NULL DEFAULT '',
	cardno VARCHAR(40) NOT NULL DEFAULT '',
	yearmon VARCHAR(10) NOT NULL DEFAULT '',
	price DOUBLE NOT NULL DEFAULT 0,
	allot VARCHAR(4) NOT NULL DEFAULT '',
	agreeno VARCHAR(40) NOT NULL DEFAULT '',
	agreedate VARCHAR(30) NOT NULL DEFAULT '',
	dealdate CHAR(10) NOT NULL DEFAULT '',
	dealtime VARCHAR(8) NOT NULL DEFAULT ''
) DEFAULT CHARSET=utf8mb4;

-- VAN results; agreeweek = vanindata.code
CREATE TABLE vanoutdata (
	ocode INT NOT NULL DEFAULT 0,
	fcode VARCHAR(20) NOT NULL DEFAULT '',
	response VARCHAR(200) NOT NULL DEFAULT '',
	agreedate VARCHAR(30) NOT NULL DEFAULT '',
	agreeweek INT NOT NULL DEFAULT 0,
	agreeno VARCHAR(40) NOT NULL DEFAULT '',
	outcom VARCHAR(100) NOT NULL DEFAULT '',
	memno VARCHAR(40) NOT NULL DEFAULT '',
	memcom VARCHAR(100) NOT NULL DEFAULT '',
	tradeno VARCHAR(40) NOT NULL DEFAULT '',
	dealdate CHAR(10) NOT NULL DEFAULT '',
	dealtime VARCHAR(8) NOT NULL DEFAULT '',
	KEY (agreeweek)
) DEFAULT CHARSET=utf8mb4;
