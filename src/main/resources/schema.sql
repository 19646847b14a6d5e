create table WB_USER (
	USERNAME varchar(50) not null primary key,
	SCOPE varchar(50),
	DEPT varchar(100),
	ROLES varchar(500)
);

create table WB_VOTERESULT (
	SCOPE varchar(50),
	WB_CODE varchar(50),
	WB_DATE timestamp,
	WB_VOTER varchar(50),
	WB_SUBJECT integer,
	WB_OPTION integer,
	WB_VOTED integer
);

create table WB_LOG (
	LOG_DATE timestamp,
	USERNAME varchar(50),
	IP varchar(50),
	LOG_TYPE integer,
	MSG varchar(4000)
);
