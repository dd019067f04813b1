-- Stand-in for the source database on Oracle, for H2 in its Oracle compatibility mode: schemas
-- LOGO and PPS with the tables of stubs/postgres.sql (table_blob a BLOB, no boolean), the users
-- with the passwords written in ConnectionFactory, and a few rows on 2024-03-04 and 2024-03-05.
-- Rerunnable; the Oracle test loads it with RUNSCRIPT.

create user if not exists "SYS AS SYSDBA" password '<PASSWORD_DEFAULT>' admin;
-- logo has its second password, so the exporter falls back to it
create user if not exists logo password '<PASSWORD_LOGO>';
create user if not exists pps password '<PASSWORD_PPS>';

drop schema if exists logo cascade;
drop schema if exists pps cascade;
create schema logo;
create schema pps;

create table logo.version (version varchar2(20));
insert into logo.version values ('9.1');
create table pps.rv_version (version varchar2(20));
insert into pps.rv_version values ('4.2');

create table logo.blob_table (table_name varchar2(50), table_id varchar2(20), property varchar2(50), geaendert timestamp, erstellt timestamp, table_blob blob);

-- run 2 crosses midnight, so it belongs to both days
create table pps.rvi_tra_run (tra_run_id number(10), order_nr varchar2(20), timestamp_begin timestamp, timestamp_end timestamp, makeready number(1));
insert into pps.rvi_tra_run values
	(1, 'A100', timestamp '2024-03-04 08:00:00', timestamp '2024-03-04 10:00:00', 1),
	(2, 'A200', timestamp '2024-03-04 22:00:00', timestamp '2024-03-05 02:00:00', 0),
	(3, 'A300', timestamp '2024-03-05 09:00:00', timestamp '2024-03-05 11:00:00', 1);

create table pps.rvi_tra_nds (tra_run_id number(10), timestamp timestamp, gross number(10), net number(10));
insert into pps.rvi_tra_nds values
	(1, timestamp '2024-03-04 09:00:00', 1000, 900),
	(2, timestamp '2024-03-05 01:00:00', 700, 650),
	(3, timestamp '2024-03-05 10:00:00', 300, 250);

create table pps.rvi_tra_nds_delta_joins (tra_run_id number(10), timestamp timestamp, delta_gross number(10));
insert into pps.rvi_tra_nds_delta_joins values (1, timestamp '2024-03-04 09:00:00', 100);

create table pps.rvi_tra_run_delta (tra_run_id number(10), timestamp timestamp, delta_gross number(10));
insert into pps.rvi_tra_run_delta values (1, timestamp '2024-03-04 10:00:00', 1000);

create table logo.hbo_tracked_run (trackedrun_id number(10), total_gross_begin number(10), total_gross_end number(10), total_net_begin number(10), total_net_end number(10),
	first_good_at_gross number(10), last_good_at_gross number(10), first_good_at_time timestamp, last_good_at_time timestamp, net_postpress_begin number(10), net_postpress_end number(10));
insert into logo.hbo_tracked_run values (1, 0, 1000, 0, 900, 100, 1000, timestamp '2024-03-04 08:30:00', timestamp '2024-03-04 09:30:00', 10, 40);

create table pps.rvi_tra_event_delta_joins (tra_event_id number(10), event_nr number(10), timestamp timestamp);
insert into pps.rvi_tra_event_delta_joins values (11, 101, timestamp '2024-03-04 08:10:00'), (12, 102, timestamp '2024-03-05 09:10:00');
create table logo.hbo_tracked_event (id number(10), speed number(10));
insert into logo.hbo_tracked_event values (11, 12000), (12, 9000);
create table pps.rvl_event (event_nr number(10), event_text varchar2(50));
insert into pps.rvl_event values (101, 'Paper break'), (102, 'Plate change');

create table pps.rvi_tra_consumption (tra_consumption_id number(10), timestamp timestamp, amount number(10, 2));
insert into pps.rvi_tra_consumption values (21, timestamp '2024-03-04 09:30:00', 2.5);
create table logo.hbo_tracked_consumption (id number(10), consuming_machineelement_id number(10));
insert into logo.hbo_tracked_consumption values (21, 31);
create table logo.hbo_consuming_machineelement (id number(10), messaging_type varchar2(20));
insert into logo.hbo_consuming_machineelement values (31, 'INK');

create table pps.rvi_res_job (order_nr varchar2(20), job_name varchar2(50));
insert into pps.rvi_res_job values ('A100', 'Job 100'), ('A200', 'Job 200'), ('A300', 'Job 300');
create table pps.rvi_res_separation (order_nr varchar2(20), separation_nr number(10), ink_id number(10));
insert into pps.rvi_res_separation values ('A100', 1, 501), ('A300', 1, 503);
create table pps.rvi_res_ink (ink_id number(10), ink_name varchar2(50));
insert into pps.rvi_res_ink values (501, 'Cyan'), (503, 'Yellow');

create table pps.rvi_res_paper (paper_id number(10), paper_name varchar2(50), paper_cat_id number(10), paper_class_id_down number(10), paper_class_id_up number(10));
insert into pps.rvi_res_paper values (41, 'Gloss 135', 10, 20, 21);
create table logo.papierkategorie (id number(10));
insert into logo.papierkategorie values (10);
create table logo.papierklasse (id number(10));
insert into logo.papierklasse values (20), (21);
create table logo.texte (text_id number(10), sprache_nr number(10), inhalt varchar2(50));
insert into logo.texte values (10, 0, 'Coated'), (20, 0, 'Class 1'), (21, 0, 'Class 2');

grant select, insert, update on logo.version, logo.blob_table to logo;
grant select on pps.rv_version, pps.rvi_tra_nds to pps;
