-- MariaDB schema of the platform's data functions, parameters and MQTT device messages.
-- Loaded by .ci/services; safe to load twice.
create table if not exists sys_datafunction (
	sys_datafunctionid bigint primary key,
	functionname varchar(100) not null unique,
	classname varchar(100) not null default '',
	type varchar(20) not null default 'query',
	datakey varchar(50) not null default '',
	sqlstr text not null,
	queryforpage tinyint(1) not null default 0,
	isused tinyint(1) not null default 0
);
create table if not exists sys_datafunction_params (
	sys_datafunction_paramsid bigint auto_increment primary key,
	sys_datafunctionid bigint not null,
	param varchar(100) not null,
	value varchar(500) not null default ''
);
create table if not exists sys_parameter (
	name varchar(100) primary key,
	value varchar(500) not null default ''
);
create table if not exists sys_mq (
	sys_mqid bigint primary key,
	serveruri varchar(200) not null
);
create table if not exists sys_msgprotocol (
	sys_msgprotocolid bigint primary key,
	protocoltype varchar(20) not null,
	issystem tinyint(1) not null default 0,
	jarpath varchar(500) not null default ''
);
create table if not exists w_device (
	w_deviceid bigint primary key,
	siteid varchar(50) not null,
	w_productid bigint not null,
	sys_msgprotocolid bigint not null,
	serialnumber varchar(100) not null default '',
	isfeedback tinyint(1) not null default 0,
	isused tinyint(1) not null default 1
);
create table if not exists w_device_topics (
	w_device_topicsid bigint auto_increment primary key,
	siteid varchar(50) not null,
	w_deviceid bigint not null,
	topic varchar(200) not null
);
create table if not exists w_dataparam (
	w_dataparamid bigint auto_increment primary key,
	siteid varchar(50) not null,
	ownertable varchar(50) not null,
	ownerid bigint not null,
	param varchar(100) not null,
	datatype varchar(20) not null default '',
	rwtype int not null default 1,
	lastvalue varchar(500),
	lastvaluetime bigint
);
create table if not exists w_function_queue (
	w_function_queueid bigint auto_increment primary key,
	msgid varchar(100) not null,
	isreceive tinyint(1) not null default 0,
	receivetime bigint
);
create table if not exists w_device_topics_log (
	w_device_topics_logid bigint primary key,
	topic varchar(200) not null,
	content text,
	createdate datetime
);
create table if not exists w_topics_statistics (
	w_topics_statisticsid bigint primary key,
	topic varchar(200) not null,
	times int not null default 0,
	`date` date not null,
	lasttime datetime
);

insert ignore into sys_parameter (name, value) values
	('system_excelexport_path', '/tmp/'),
	('system_topic_log', 'true'),
	('topics_log_savecount', '10'),
	('influxdb_url', 'http://localhost:8086'),
	('influxdb_database', 'yos');
insert ignore into sys_mq (sys_mqid, serveruri) values (1, 'tcp://localhost:1883');
insert ignore into sys_msgprotocol (sys_msgprotocolid, protocoltype, issystem) values (1, 'mqtt', 1);
-- Messages per topic of the devices of the site named by the stored parameter 站点参数.
insert ignore into sys_datafunction (sys_datafunctionid, functionname, classname, type, sqlstr) values
	(1, 'userrequestcount', 'df', 'query', 'select t1.topic,sum(t1.times) as requestcount from w_topics_statistics t1 inner join w_device_topics t2 on t1.topic=t2.topic where t2.siteid=$站点参数$ group by t1.topic');
insert ignore into sys_datafunction_params (sys_datafunction_paramsid, sys_datafunctionid, param, value) values
	(1, 1, '站点参数', 'ow');
