-- 工作项、流程实例、输入链接，以及流程引擎的流程实例和流程对象
create table if not exists PLATFORMBTM_WORKITEM (
	oid varchar primary key, revisionoid varchar, nameoid varchar, btmname varchar, id varchar, name varchar,
	description varchar, lcstatus varchar, creator varchar, owner varchar, code varchar, assigner varchar,
	principal varchar, worktype varchar, businesstype varchar, taskoid varchar, executionid varchar);
create table if not exists PLATFORMBTM_WORKFLOWINSTANCE (
	oid varchar primary key, revisionoid varchar, nameoid varchar, btmname varchar, id varchar, name varchar,
	description varchar, lcstatus varchar, creator varchar, owner varchar, executionid varchar);
create table if not exists PLATFORMLT_INPUT (
	oid varchar primary key, f_oid varchar, f_revisionoid varchar, f_nameoid varchar, f_btmname varchar,
	t_oid varchar, t_revisionoid varchar, t_nameoid varchar, t_btmname varchar, linkdescription varchar);
create table if not exists PLFLOWINSTANCE (plexecutionid varchar, pltablename varchar, pldesc varchar, processname varchar);
create table if not exists PLFLOWOBJECT (plobjectid varchar, plexecutionid varchar, plprocesstype varchar);
