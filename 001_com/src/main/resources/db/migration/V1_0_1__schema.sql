-- Schema of the persistence unit "oncloud" (MariaDB/MySQL, InnoDB, utf8mb4).
-- Tables and columns follow the JPA entities with snake_case physical names;
-- ids are AUTO_INCREMENT (identity) columns.
-- Tables are created in the current database of the connection (the default schema of Flyway).
-- Dates mapped with DateAsBigInt are BIGINT epoch milliseconds.
-- Columns written through EncryptedStringType, or holding ciphertext built by the
-- entity factories, are VARCHAR(1024): AES ciphertext with IV, Base64-encoded.
-- Columns filled by a @OneToMany @JoinColumn collection owned by the parent
-- (permission.role_id, user_working_environment.user_id, cluster_physical_port.fas_connection_id,
-- audit_group_record.audit_group_id) stay nullable: Hibernate inserts the child row first and
-- sets the key with a later UPDATE, and sets it to NULL when a child leaves the collection.

CREATE TABLE role (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_role_public_id (public_id),
    UNIQUE KEY uk_role_name (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE permission (
    id INT NOT NULL AUTO_INCREMENT,
    action VARCHAR(255),
    role_id INT,
    PRIMARY KEY (id),
    CONSTRAINT fk_permission_role FOREIGN KEY (role_id) REFERENCES role (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE aws_access_keys (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    access_key VARCHAR(1024),
    secret_key VARCHAR(1024),
    PRIMARY KEY (id),
    UNIQUE KEY uk_aws_access_keys_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE consumer (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(1024),
    cost_center VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_consumer_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- aws_access_keys_id: ON DELETE SET NULL because User.awsAccessKeys has orphanRemoval and
-- Hibernate runs orphan deletes before entity updates: when the keys of a user are replaced, the old
-- aws_access_keys row is deleted before the user row is updated to the new keys.
CREATE TABLE `user` (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    email VARCHAR(255),
    password VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    consumer_id INT,
    role_id INT,
    aws_access_keys_id INT,
    s3_bucket VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_public_id (public_id),
    UNIQUE KEY uk_user_email (email),
    CONSTRAINT fk_user_consumer FOREIGN KEY (consumer_id) REFERENCES consumer (id),
    CONSTRAINT fk_user_role FOREIGN KEY (role_id) REFERENCES role (id),
    CONSTRAINT fk_user_aws_access_keys FOREIGN KEY (aws_access_keys_id) REFERENCES aws_access_keys (id)
        ON DELETE SET NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- working_environment_public_id holds the public id of a VSA working environment or of a FAS
-- (new_fas_working_environment) one, so it has no foreign key; working_environment_type is
-- VSA or FAS.
CREATE TABLE user_working_environment (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    working_environment_public_id VARCHAR(255),
    working_environment_type VARCHAR(255),
    user_id INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_user_working_environment_public_id (public_id),
    KEY idx_user_working_environment_we (working_environment_public_id),
    CONSTRAINT fk_user_working_environment_user FOREIGN KEY (user_id) REFERENCES `user` (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE config (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    config_key VARCHAR(255),
    config_value VARCHAR(2048),
    PRIMARY KEY (id),
    UNIQUE KEY uk_config_public_id (public_id),
    UNIQUE KEY uk_config_key (config_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE extension (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    url VARCHAR(2048),
    description VARCHAR(1024),
    PRIMARY KEY (id),
    UNIQUE KEY uk_extension_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cluster_credentials (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    user_name VARCHAR(255),
    password VARCHAR(1024),
    PRIMARY KEY (id),
    UNIQUE KEY uk_cluster_credentials_public_id (public_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Single-table inheritance: storage_type is Storage (Storage) or Vsa (Vsa, owns stack_id).
CREATE TABLE storage (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    storage_type VARCHAR(31) NOT NULL,
    cluster_address VARCHAR(255),
    region VARCHAR(255),
    cluster_credentials_id INT,
    stack_id VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_storage_public_id (public_id),
    CONSTRAINT fk_storage_cluster_credentials FOREIGN KEY (cluster_credentials_id) REFERENCES cluster_credentials (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Single-table inheritance: we_type is vsa for VsaWorkingEnvironment (owns vsa_id).
CREATE TABLE working_environment (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    we_type VARCHAR(31) NOT NULL,
    name VARCHAR(255),
    svm_name VARCHAR(255),
    vpc_id VARCHAR(255),
    description VARCHAR(1024),
    consumer_id INT,
    creator_user INT,
    status VARCHAR(255),
    vsa_id INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_working_environment_public_id (public_id),
    CONSTRAINT fk_working_environment_consumer FOREIGN KEY (consumer_id) REFERENCES consumer (id),
    CONSTRAINT fk_working_environment_creator_user FOREIGN KEY (creator_user) REFERENCES `user` (id),
    CONSTRAINT fk_working_environment_vsa FOREIGN KEY (vsa_id) REFERENCES storage (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- vlan_range is "<first>-<last>".
CREATE TABLE fas_connection (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    description VARCHAR(1024),
    region VARCHAR(255),
    direct_connect_id VARCHAR(255),
    switch_address VARCHAR(255),
    switch_user_name VARCHAR(1024),
    switch_password VARCHAR(1024),
    cluster_address VARCHAR(255),
    cluster_user_name VARCHAR(1024),
    cluster_password VARCHAR(1024),
    vlan_range VARCHAR(255),
    cidr VARCHAR(255),
    aws_access_keys_id INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_fas_connection_public_id (public_id),
    CONSTRAINT fk_fas_connection_aws_access_keys FOREIGN KEY (aws_access_keys_id) REFERENCES aws_access_keys (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cluster_physical_port (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    node VARCHAR(255),
    fas_connection_id INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_cluster_physical_port_public_id (public_id),
    CONSTRAINT fk_cluster_physical_port_fas_connection FOREIGN KEY (fas_connection_id) REFERENCES fas_connection (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE new_fas_working_environment (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    name VARCHAR(255),
    region VARCHAR(255),
    vpc_id VARCHAR(255),
    subnet_id VARCHAR(255),
    description VARCHAR(1024),
    vlan_number INT NOT NULL,
    cidr_block VARCHAR(255),
    consumer_id INT,
    fas_connection_id INT,
    creator_user INT,
    status VARCHAR(255),
    PRIMARY KEY (id),
    UNIQUE KEY uk_new_fas_working_environment_public_id (public_id),
    CONSTRAINT fk_new_fas_working_environment_consumer FOREIGN KEY (consumer_id) REFERENCES consumer (id),
    CONSTRAINT fk_new_fas_working_environment_fas_connection FOREIGN KEY (fas_connection_id) REFERENCES fas_connection (id),
    CONSTRAINT fk_new_fas_working_environment_creator_user FOREIGN KEY (creator_user) REFERENCES `user` (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- user_id, consumer_id and working_environment_id hold public ids (no foreign keys).
CREATE TABLE audit_group (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    request_id VARCHAR(255),
    start_date BIGINT,
    end_date BIGINT,
    action_name VARCHAR(255),
    status VARCHAR(255),
    user_id VARCHAR(255),
    user_name VARCHAR(255),
    consumer_id VARCHAR(255),
    consumer_name VARCHAR(255),
    working_environment_id VARCHAR(255),
    working_environment_name VARCHAR(255),
    action_parameters MEDIUMTEXT,
    error_message MEDIUMTEXT,
    request_uri VARCHAR(2048),
    PRIMARY KEY (id),
    UNIQUE KEY uk_audit_group_public_id (public_id),
    KEY idx_audit_group_request_id (request_id),
    KEY idx_audit_group_start_date (start_date),
    KEY idx_audit_group_we_start_date (working_environment_id, start_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE audit_group_record (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    `date` BIGINT,
    action_name VARCHAR(4096),
    status VARCHAR(255),
    action_parameters MEDIUMTEXT,
    error_message MEDIUMTEXT,
    audit_group_id INT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_audit_group_record_public_id (public_id),
    CONSTRAINT fk_audit_group_record_audit_group FOREIGN KEY (audit_group_id) REFERENCES audit_group (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Several rows per user (one per month), so user_id is not unique although the entity maps it
-- @OneToOne. Cost rows are derived from the S3 cost files of the user, so they go with the user.
CREATE TABLE monthly_cost_retrieval (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    user_id INT,
    `month` INT NOT NULL,
    `year` INT NOT NULL,
    status VARCHAR(255),
    last_modified BIGINT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_monthly_cost_retrieval_public_id (public_id),
    CONSTRAINT fk_monthly_cost_retrieval_user FOREIGN KEY (user_id) REFERENCES `user` (id)
        ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- compute_cost and storage_cost are in cents. The rows go with their retrieval and with their
-- working environment (a working environment is deleted without touching its cost rows).
CREATE TABLE cost_detail (
    id INT NOT NULL AUTO_INCREMENT,
    public_id VARCHAR(255),
    monthly_cost_retrieval_id INT,
    working_environment_id INT,
    compute_cost DOUBLE NOT NULL,
    storage_cost DOUBLE NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_cost_detail_public_id (public_id),
    CONSTRAINT fk_cost_detail_monthly_cost_retrieval FOREIGN KEY (monthly_cost_retrieval_id) REFERENCES monthly_cost_retrieval (id)
        ON DELETE CASCADE,
    CONSTRAINT fk_cost_detail_working_environment FOREIGN KEY (working_environment_id) REFERENCES working_environment (id)
        ON DELETE CASCADE
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
