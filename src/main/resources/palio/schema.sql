-- PostgreSQL schema of a portal: the tables the server and the designer services read and write.

create table p_tree_types (id bigint primary key, parent_id bigint, name varchar(200), code varchar(200), description varchar(2000));
create table p_object_types (id bigint primary key, name varchar(200));
-- type_id: 1 the page language, 101 Groovy
create table p_objects (id bigint primary key, name varchar(200), code varchar(200), description varchar(2000),
  compression char(1) default 'N', p_tree_type_id bigint, type_id bigint, tag text);
create table p_mime_types (id bigint primary key, name varchar(200), value varchar(200));
create table p_pages (id bigint primary key, name varchar(200), code varchar(200), p_tree_type_id bigint,
  p_object_id_header bigint, p_object_id_body bigint, p_mime_type_id bigint,
  is_protected char(1) default 'N', no_checksum char(1) default 'N', is_binary char(1) default 'N');
create table p_media (id bigint primary key, name varchar(200), code varchar(200), file_name varchar(500), description varchar(2000),
  last_updated timestamp, doc_size numeric(20), p_tree_type_id bigint, p_mime_type_id bigint, content bytea);
create table p_privs (id bigint primary key, name varchar(200), description varchar(2000));
create table p_pages_privs (p_page_id bigint, p_priv_id bigint, primary key (p_page_id, p_priv_id));
create table p_roles (id bigint primary key, name varchar(200), display_name varchar(200), description varchar(2000));
create table p_privs_roles (p_priv_id bigint, p_role_id bigint, primary key (p_priv_id, p_role_id));
create table p_task_groups (id bigint primary key, name varchar(200), description varchar(2000));
-- period in seconds
create table p_tasks (id bigint primary key, name varchar(200), active char(1) default 'N', period numeric(20), description varchar(2000),
  object_id bigint, group_id bigint, start_date timestamp);
create table p_global_params (name varchar(200) primary key, value varchar(2000), default_value varchar(2000), description varchar(2000));

-- visitors: the roles of users, and their sessions
create table p_users_roles (user_id bigint, role_id bigint, primary key (user_id, role_id));
create table p_sessions (id bigint primary key, session_key varchar(64), user_id bigint, client_ip varchar(64), last_access timestamp,
  user_agent varchar(500));
create sequence p_sessions_s;

-- the designer tool: patches, designers and their roles, and the history of their commits
create table ds_patches (id bigint primary key, parent_id bigint, name varchar(200), description varchar(2000),
  start_date timestamp, end_date timestamp, content bytea);
create sequence ds_patches_s;
create table ds_users (id bigint primary key, login varchar(200), password varchar(200), create_date date, first_name varchar(200),
  last_name varchar(200), description varchar(2000), locked char(1) default 'N', current_patch_id bigint);
create table ds_roles (id bigint primary key, ds_user_id bigint, system_id varchar(100));
create table ds_users_types (ds_user_id bigint, p_tree_type_id bigint, primary key (ds_user_id, p_tree_type_id));
create table ds_history (id bigint primary key, object_pool varchar(100), object_id varchar(100), operation_type varchar(20),
  operation_date timestamp, patch_id bigint, user_id bigint);
create sequence ds_history_s;

-- the versioner: saved versions of elements
create table p_versions (id bigint primary key, object_pool varchar(100), object_id varchar(100), description varchar(2000),
  version_date timestamp, author varchar(200), content bytea);

insert into p_object_types (id, name) values (1, 'Palio'), (101, 'Groovy');
