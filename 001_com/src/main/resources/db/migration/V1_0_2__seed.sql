-- Rows the code needs from the first start.

-- Roles, named exactly as the code compares them (Role.RoleType).
INSERT INTO role (public_id, name) VALUES ('Role-jVogk0tW', 'OnCloud Admin');
INSERT INTO role (public_id, name) VALUES ('Role-UUfqPQZS', 'Consumer Admin');
INSERT INTO role (public_id, name) VALUES ('Role-hFtLt2Nw', 'Working Environment Admin');

-- Shiro wildcard permissions of each role. CustomRealm.getPermissions replaces {cons_id} with
-- the public id of the tenant of the user, {we_id} with the comma-separated public ids of the
-- working environments of the user and {user_id} with the public id of the user.
-- The permissions the code checks:
--   consumer:get:<own tenant or *>
--   user:<get|create|reset|changeKeys|delete|update|grant>:<target role>:<target tenant or *>[:<we>]
--   user:update:<target user>
--   we:<delete|create_volume|get>:<tenant>:<we>, fas_we:create:<tenant>, fas_we:delete:<tenant>:<we>
--   aggregate:<get|create|delete|add_disks>:<own tenant or *>:<we>
--   config:*, configuration:*, consumer:<create|update|delete>:*, extension:*, fas_connection:*,
--   asup:*, backup-restore:*, patch:* (annotations on the REST resources)
-- A permission with fewer parts implies any further parts, and String.split drops a trailing
-- empty part, so the rows that end with {we_id} get a final ":*": a user without working
-- environments then has an empty, non-matching part there instead of access to every one.

-- OnCloud Admin: everything.
INSERT INTO permission (action, role_id) SELECT '*', id FROM role WHERE name = 'OnCloud Admin';

-- Consumer Admin: its own tenant, the working environments and users in it.
INSERT INTO permission (action, role_id) SELECT 'consumer:get:{cons_id}', id FROM role WHERE name = 'Consumer Admin';
INSERT INTO permission (action, role_id) SELECT 'user:get,create,reset,changeKeys,delete,update,grant:Consumer Admin,Working Environment Admin:{cons_id}', id FROM role WHERE name = 'Consumer Admin';
INSERT INTO permission (action, role_id) SELECT 'we:get,create_volume,delete:{cons_id}', id FROM role WHERE name = 'Consumer Admin';
INSERT INTO permission (action, role_id) SELECT 'fas_we:create,delete:{cons_id}', id FROM role WHERE name = 'Consumer Admin';
INSERT INTO permission (action, role_id) SELECT 'aggregate:get,create,delete,add_disks:{cons_id}', id FROM role WHERE name = 'Consumer Admin';
INSERT INTO permission (action, role_id) SELECT 'fas_connection:get', id FROM role WHERE name = 'Consumer Admin';

-- Working Environment Admin: the working environments granted to it (or created by it) in its
-- tenant, and its own user.
INSERT INTO permission (action, role_id) SELECT 'consumer:get:{cons_id}', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'user:get:Working Environment Admin:{cons_id}', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'user:update:{user_id}', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'we:get,create_volume,delete:{cons_id}:{we_id}:*', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'fas_we:create:{cons_id}', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'fas_we:delete:{cons_id}:{we_id}:*', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'aggregate:get,create,delete,add_disks:{cons_id}:{we_id}:*', id FROM role WHERE name = 'Working Environment Admin';
INSERT INTO permission (action, role_id) SELECT 'fas_connection:get', id FROM role WHERE name = 'Working Environment Admin';

-- Configuration. system_id is generated once per installation.
-- asup_enabled is not seeded: AsupConfigurator then uses its defaults, reading only asup_site
-- and asup_company. The *_percentage values are percents (the code divides them by 100).
-- default_proxy is empty: no proxy (ConfigDao.defaultProxy treats an empty value as none).
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-71bs9937', 'system_id', REPLACE(UUID(), '-', ''));
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-IdVfizGb', 'asup_site', '');
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-UQK8VHh9', 'asup_company', '');
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-GUYjxQJN', 'default_proxy', '');
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-uWHQ9GUF', 'max_aggr_free_space_percentage', '10');
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-9WbSS74K', 'max_aggr_over_commitment_capacity_percentage', '200');
INSERT INTO config (public_id, config_key, config_value) VALUES ('Config-aPO3KNOs', 'ontap_space_overhead_percentage', '10');

-- First administrator: password Admin123! as OnCloudSecurityManager.toSha256AsBase64 stores it
-- (unsalted SHA-1, Base64). No tenant, no AWS keys.
INSERT INTO `user` (public_id, email, password, first_name, last_name, consumer_id, role_id, aws_access_keys_id, s3_bucket)
SELECT 'User-wL2Fd1r7', 'admin@oncloud.local', 'ZkgZ2MU0NnbJIlte0Apc3G86H/M=', 'System', 'Administrator', NULL, id, NULL, NULL
FROM role WHERE name = 'OnCloud Admin';
