drop table if exists users;
create table users (id bigint primary key, name varchar(64));
