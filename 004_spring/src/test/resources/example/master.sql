insert into users (id, name) values (1, 'alice (master)'), (2, 'carol (master)');
