-- Example data for the README's run: the Melnenix account and its users, with passwords (see README.md)
-- stored as printf '%s' "$uuid$password" | sha256sum makes them.
INSERT INTO application_account (aa_id, company_name, record_state) VALUES (1, 'Melnenix', 0);

INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (1, 1, 'admin', 'Administrator', 'Active', 'Internal_User', '024327c11768c334b446c3d7911f79b59caac42b573ff0c3d479c331a3373649', 'a1f0-admin', 'N', NULL);
INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (2, 1, 'alice', 'Alice Internal', 'Active', 'Internal_User', '5bbf827d7dffc757dec77cb085b3c1811f234fd6bc4f70085167ccd062a65ce3', 'b2e1-alice', 'N', NULL);
INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (3, 1, 'bob', 'Bob External', 'Active', 'External_User', '8f7249b4ae800cb2af346dc2ce6aff1c7f83a451317b0b5d707346bb4e353d36', 'c3d2-bob', 'N', NULL);
INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (4, 1, 'carol', 'Carol Suspended', 'Suspended', 'Internal_User', 'cfbedeeffd897bb939bd4c12c092a92742cec52410175bbc5ac21af271233ee6', 'd4c3-carol', 'N', NULL);
INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (5, 1, 'dave', 'Dave Temporary', 'Active', 'Internal_User', 'b8510ea6cdcfe0de5906225e7a0e39c9722faf289d8680bb17a14154b943b58a', 'e5b4-dave', 'Y', TIMESTAMP '2020-01-01 00:00:00');
-- a user named by the subject of stubs/example-cert.pem, for mapCertificate
INSERT INTO application_user (au_id, aa_id, username, display_name, user_status, type, password, uuid, is_temp_passwd, expiration_date)
VALUES (6, 1, 'CN=gateway,O=Melnenix', 'Gateway Certificate', 'Active', 'Internal_User', NULL, NULL, 'N', NULL);

INSERT INTO suite_application (au_id, name, is_enabled) VALUES (2, 'SLM', 1);
INSERT INTO suite_application (au_id, name, is_enabled) VALUES (2, 'ECM', 1);
INSERT INTO suite_application (au_id, name, is_enabled) VALUES (3, 'ECM', 1);
INSERT INTO suite_application (au_id, name, is_enabled) VALUES (3, 'ESP', 1);

INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.client.LOGIN_FAILED_ATTEMPTS', '3');
INSERT INTO adf_configured_property (ref, current_value) VALUES ('LOTS.system.ECM_EXTERNAL_USER_ACCESS', 'false');
