create table if not exists auth_client (id varchar(64) primary key, name varchar(128), is_system int, expired_time timestamp);
insert into auth_client select 'system', 'system', 1, current_timestamp where not exists (select 1 from auth_client where id = 'system');
create table if not exists sys_news (id varchar(64) primary key, title varchar(256), status varchar(32), expired_time timestamp);
create table if not exists auth_app_api (path varchar(512), method varchar(16), name varchar(512), primary key (path, method));
create table if not exists saas_tenant (id varchar(64) primary key, code varchar(64), status varchar(32));
create table if not exists saas_schema (tenant_id varchar(64), provider_id varchar(128), ds_alias varchar(128), url varchar(512), username varchar(128), password varchar(128), primary key (tenant_id, provider_id));
