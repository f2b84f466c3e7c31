-- The tables and columns that the registry and the audit providers read and write.
CREATE TABLE application_account (
  aa_id NUMBER(19) PRIMARY KEY,
  company_name VARCHAR2(255) NOT NULL,
  record_state NUMBER(1) DEFAULT 0 NOT NULL
);

CREATE TABLE application_user (
  au_id NUMBER(19) PRIMARY KEY,
  aa_id NUMBER(19) NOT NULL REFERENCES application_account (aa_id),
  username VARCHAR2(1024) NOT NULL,
  display_name VARCHAR2(255),
  user_status VARCHAR2(32) DEFAULT 'Active' NOT NULL,
  type VARCHAR2(32) DEFAULT 'Internal_User' NOT NULL,
  password VARCHAR2(255),
  password_source VARCHAR2(32),
  uuid VARCHAR2(64),
  is_temp_passwd CHAR(1) DEFAULT 'N',
  expiration_date TIMESTAMP,
  last_access_date TIMESTAMP,
  login_failed_attempts_count NUMBER(10) DEFAULT 0 NOT NULL,
  record_state NUMBER(1) DEFAULT 0 NOT NULL
);

CREATE TABLE adf_group (
  group_id NUMBER(19) PRIMARY KEY,
  ref VARCHAR2(255) NOT NULL
);

CREATE TABLE application_user_group (
  au_id NUMBER(19) NOT NULL REFERENCES application_user (au_id),
  group_ref VARCHAR2(255) NOT NULL
);

-- Settings (LOTS.*) have no group; group properties name their group.
CREATE TABLE adf_configured_property (
  ref VARCHAR2(255) NOT NULL,
  current_value VARCHAR2(1024),
  group_id NUMBER(19) REFERENCES adf_group (group_id)
);

CREATE TABLE suite_application (
  au_id NUMBER(19) NOT NULL REFERENCES application_user (au_id),
  name VARCHAR2(32) NOT NULL,
  is_enabled NUMBER(1) DEFAULT 1 NOT NULL
);

CREATE SEQUENCE AUDIT_EVENT_LOG_SEQ;

CREATE TABLE AUDIT_EVENT_LOG (
  AUDIT_ID NUMBER(19) PRIMARY KEY,
  EVENT_TYPE VARCHAR2(32) NOT NULL,
  EVENT_STATUS VARCHAR2(32),
  SESSION_ID VARCHAR2(255),
  REMOTE_HOST VARCHAR2(255),
  REMOTE_ADDRESS VARCHAR2(64),
  REMOTE_PORT VARCHAR2(16),
  APP_USER_NAME VARCHAR2(1024),
  REQUEST_URL VARCHAR2(2048),
  CREATION_DATE TIMESTAMP,
  HOST VARCHAR2(255),
  REFERER VARCHAR2(2048),
  EVENT_COMMENTS VARCHAR2(2048),
  REGISTRY_TYPE VARCHAR2(64),
  AA_ID NUMBER(19)
);
