-- Stand-in for the source database on PostgreSQL: schemas logo and pps with only the tables and
-- columns the exporter reads, the login roles with the passwords written in ConnectionFactory,
-- and a few rows on 2024-03-04 and 2024-03-05. Rerunnable; loaded by stubs/postgres.sh.

set client_min_messages = warning;

do $$ begin
	if not exists (select from pg_roles where rolname = 'logo') then create role logo login; end if;
	if not exists (select from pg_roles where rolname = 'pps') then create role pps login; end if;
end $$;
alter role postgres password '<PASSWORD_DEFAULT>';
-- logo has its second password, so the exporter falls back to it
alter role logo password '<PASSWORD_LOGO>';
alter role pps password '<PASSWORD_PPS>';

drop schema if exists logo cascade;
drop schema if exists pps cascade;
create schema logo;
create schema pps;

create table logo.version (version varchar(20));
insert into logo.version values ('9.1');
create table pps.rv_version (version varchar(20));
insert into pps.rv_version values ('4.2');

create table logo.blob_table (table_name varchar(50), table_id varchar(20), property varchar(50), geaendert timestamp, erstellt timestamp, table_blob bytea);

-- run 2 crosses midnight, so it belongs to both days
create table pps.rvi_tra_run (tra_run_id int, order_nr varchar(20), timestamp_begin timestamp, timestamp_end timestamp, makeready boolean);
insert into pps.rvi_tra_run values
	(1, 'A100', '2024-03-04 08:00', '2024-03-04 10:00', true),
	(2, 'A200', '2024-03-04 22:00', '2024-03-05 02:00', false),
	(3, 'A300', '2024-03-05 09:00', '2024-03-05 11:00', true);

create table pps.rvi_tra_nds (tra_run_id int, timestamp timestamp, gross int, net int);
insert into pps.rvi_tra_nds values
	(1, '2024-03-04 09:00', 1000, 900),
	(2, '2024-03-04 23:00', 500, 450),
	(2, '2024-03-05 01:00', 700, 650),
	(3, '2024-03-05 10:00', 300, 250);

create table pps.rvi_tra_nds_delta_joins (tra_run_id int, timestamp timestamp, delta_gross int);
insert into pps.rvi_tra_nds_delta_joins values (1, '2024-03-04 09:00', 100), (3, '2024-03-05 10:00', 30);

create table pps.rvi_tra_run_delta (tra_run_id int, timestamp timestamp, delta_gross int);
insert into pps.rvi_tra_run_delta values (1, '2024-03-04 10:00', 1000), (3, '2024-03-05 11:00', 300);

create table logo.hbo_tracked_run (trackedrun_id int, total_gross_begin int, total_gross_end int, total_net_begin int, total_net_end int,
	first_good_at_gross int, last_good_at_gross int, first_good_at_time timestamp, last_good_at_time timestamp, net_postpress_begin int, net_postpress_end int);
insert into logo.hbo_tracked_run values
	(1, 0, 1000, 0, 900, 100, 1000, '2024-03-04 08:30', '2024-03-04 09:30', 10, 40),
	(3, 0, 300, 0, 250, 20, 300, '2024-03-05 09:15', '2024-03-05 10:15', 5, 25);

create table pps.rvi_tra_event_delta_joins (tra_event_id int, event_nr int, timestamp timestamp);
insert into pps.rvi_tra_event_delta_joins values (11, 101, '2024-03-04 08:10'), (12, 102, '2024-03-05 09:10');
create table logo.hbo_tracked_event (id int, speed int);
insert into logo.hbo_tracked_event values (11, 12000), (12, 9000);
create table pps.rvl_event (event_nr int, event_text varchar(50));
insert into pps.rvl_event values (101, 'Paper break'), (102, 'Plate change'), (103, 'Blanket wash');

create table pps.rvi_tra_consumption (tra_consumption_id int, timestamp timestamp, amount numeric(10, 2));
insert into pps.rvi_tra_consumption values (21, '2024-03-04 09:30', 2.5), (22, '2024-03-05 10:30', 1.5);
create table logo.hbo_tracked_consumption (id int, consuming_machineelement_id int);
insert into logo.hbo_tracked_consumption values (21, 31), (22, 32);
create table logo.hbo_consuming_machineelement (id int, messaging_type varchar(20));
insert into logo.hbo_consuming_machineelement values (31, 'INK'), (32, 'WATER');

-- jobs are filtered by their runs' timestamps, not by one of their own
create table pps.rvi_res_job (order_nr varchar(20), job_name varchar(50), timestamp timestamp);
insert into pps.rvi_res_job values ('A100', 'Job 100'), ('A200', 'Job 200'), ('A300', 'Job 300'), ('A900', 'Job 900');
create table pps.rvi_res_separation (order_nr varchar(20), separation_nr int, ink_id int);
insert into pps.rvi_res_separation values ('A100', 1, 501), ('A200', 1, 502), ('A300', 1, 503), ('A300', 2, 501), ('A900', 1, 504);
create table pps.rvi_res_ink (ink_id int, ink_name varchar(50));
insert into pps.rvi_res_ink values (501, 'Cyan'), (502, 'Magenta'), (503, 'Yellow'), (504, 'Black');

-- no PPS.RVC_PAPER_* views: the exporter takes the paper texts from logo
create table pps.rvi_res_paper (paper_id int, paper_name varchar(50), paper_cat_id int, paper_class_id_down int, paper_class_id_up int);
insert into pps.rvi_res_paper values (41, 'Gloss 135', 10, 20, 21);
create table logo.papierkategorie (id int);
insert into logo.papierkategorie values (10);
create table logo.papierklasse (id int);
insert into logo.papierklasse values (20), (21);
create table logo.texte (text_id int, sprache_nr int, inhalt varchar(50));
insert into logo.texte values (10, 0, 'Coated'), (10, 1, 'Gestrichen'), (20, 0, 'Class 1'), (21, 0, 'Class 2');

grant usage on schema logo to logo;
grant select, insert, update on logo.version, logo.blob_table to logo;
grant usage on schema pps to pps;
grant select on pps.rv_version, pps.rvi_tra_nds to pps;
