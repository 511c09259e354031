-- 001_ch schema (MariaDB/MySQL, utf8mb4). Applied at every start (spring.sql.init.mode=always),
-- so each statement may run again: tables only when absent, views replaced.
-- Ids BIGINT, stamps BIGINT epoch milliseconds, state/status/type INT (TINYINT(1) for Boolean).

CREATE TABLE IF NOT EXISTS appkey (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    appid VARCHAR(64),
    module_name VARCHAR(32),
    encrypt_key VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS device_entrance_guard (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    serial_number VARCHAR(64),
    name VARCHAR(128),
    state_open INT,
    state_device INT,
    manufacturer VARCHAR(64),
    model VARCHAR(64),
    stamp_create BIGINT,
    status INT,
    ip_address VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS device_group (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_device BIGINT,
    id_group BIGINT,
    status INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS device_identity_type (
    id_device BIGINT NOT NULL,
    id_identity_type INT NOT NULL,
    status INT,
    PRIMARY KEY (id_device, id_identity_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- names of the Weixiao identity type codes
CREATE TABLE IF NOT EXISTS identity_type (
    id INT NOT NULL PRIMARY KEY,
    name VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `group` (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(128),
    address VARCHAR(255),
    type INT,
    comment VARCHAR(255),
    gender VARCHAR(16),
    status INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS school_gate_traffic_upload (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    serial_number VARCHAR(64),
    card_number VARCHAR(64),
    user_name VARCHAR(64),
    user_identity_type VARCHAR(16),
    flag INT,
    record_stamp BIGINT,
    status INT DEFAULT 0,
    upload_stamp BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sn_request_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    appid VARCHAR(64),
    qrcode VARCHAR(512),
    card_number VARCHAR(64),
    user_name VARCHAR(64),
    response_value TEXT,
    `timestamp` BIGINT,
    status INT,
    interface_name VARCHAR(128),
    message VARCHAR(255),
    profession VARCHAR(128),
    classname VARCHAR(128),
    sfzh VARCHAR(32)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS tb_config (
    big_data_url VARCHAR(512)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS traffic_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_device BIGINT,
    id_group BIGINT,
    card_number VARCHAR(64),
    user_name VARCHAR(64),
    identity_type VARCHAR(16),
    stamp_record BIGINT,
    state INT,
    serial_number VARCHAR(64),
    message VARCHAR(255),
    interface_name VARCHAR(128),
    profession VARCHAR(128),
    classname VARCHAR(128)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user` (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    card_number VARCHAR(64),
    name VARCHAR(64),
    college VARCHAR(128),
    professor VARCHAR(128),
    classname VARCHAR(128),
    nj VARCHAR(32),
    id_num VARCHAR(32),
    type INT,
    state INT,
    stamp_create BIGINT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the unique name is what makes a second insert fail with "Duplicate entry"
CREATE TABLE IF NOT EXISTS user_admin (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_role BIGINT NULL,
    name VARCHAR(64) UNIQUE,
    nickname VARCHAR(64),
    password VARCHAR(64),
    email VARCHAR(128),
    state INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_group (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_user BIGINT,
    id_group BIGINT,
    status INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_session (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    id_user BIGINT,
    session_id VARCHAR(64),
    stamp_create BIGINT,
    state TINYINT(1)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS weixiao_token (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    token_type VARCHAR(32),
    access_token VARCHAR(512),
    ocode VARCHAR(64),
    stamp_create BIGINT,
    state TINYINT(1),
    expires_in BIGINT,
    app_name VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- eg tables
CREATE TABLE IF NOT EXISTS baisheng_image_upload (
    token VARCHAR(128) NOT NULL PRIMARY KEY,
    capture_score DOUBLE,
    capture_status INT,
    capture_time BIGINT,
    card_type INT,
    cmp_type INT,
    dev_sno VARCHAR(64),
    hasmask TINYINT(1),
    person_id VARCHAR(64),
    person_name VARCHAR(64),
    person_temperature DOUBLE,
    person_type VARCHAR(32),
    platform_port INT,
    platform_url VARCHAR(255),
    sex INT,
    capture_img LONGTEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inner_app_id (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    app_id VARCHAR(64) UNIQUE,
    status INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS qrcode_weixiao_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stamp_request BIGINT,
    qrcode VARCHAR(512),
    response TEXT,
    code INT,
    card_number VARCHAR(64),
    message VARCHAR(512),
    status INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wxqrcode_decode (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    stamp_create BIGINT,
    nonce VARCHAR(64),
    auth_code VARCHAR(512),
    response_info TEXT,
    status INT,
    inner_app_id VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- the unique key is what makes a visitor already stored fail with "Duplicate entry"
CREATE TABLE IF NOT EXISTS weixiao_vistor (
    visitor_name VARCHAR(64),
    visitor_phone VARCHAR(32),
    visitor_card_number VARCHAR(64),
    reason VARCHAR(512),
    status INT,
    status_with_time INT,
    card_number VARCHAR(64),
    visited_at BIGINT,
    id_card_img VARCHAR(512),
    created_time BIGINT,
    extra_fields TEXT,
    visit_start_time BIGINT,
    visit_end_time BIGINT,
    member_name VARCHAR(64),
    member_phone VARCHAR(32),
    member_org VARCHAR(128),
    UNIQUE KEY uk_visitor_created (visitor_card_number, created_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- traffic records with the names of device, group and identity type
CREATE OR REPLACE VIEW traffic_record_view AS
SELECT tr.card_number, tr.user_name, it.name AS identity_name, d.name AS device_name,
       g.name AS group_name, tr.profession, tr.message, tr.stamp_record AS `time`,
       (SELECT MIN(u.nj) FROM `user` u WHERE u.card_number = tr.card_number) AS nj, tr.classname AS class_name
FROM traffic_record tr
LEFT JOIN device_entrance_guard d ON d.id = tr.id_device
LEFT JOIN `group` g ON g.id = tr.id_group
LEFT JOIN identity_type it ON it.id = tr.identity_type;

CREATE OR REPLACE VIEW traffic_record_detail AS
SELECT tr.id, tr.user_name, tr.card_number, tr.profession, tr.classname, tr.stamp_record AS `timestamp`,
       d.name AS device_name, g.name AS group_name, it.name AS identity_name, tr.state
FROM traffic_record tr
LEFT JOIN device_entrance_guard d ON d.id = tr.id_device
LEFT JOIN `group` g ON g.id = tr.id_group
LEFT JOIN identity_type it ON it.id = tr.identity_type;
