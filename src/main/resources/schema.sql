-- Schema of the service repository for PostgreSQL.
-- Column order matters: the code inserts into some tables by position.
-- Deleting a task deletes its parameters and calls and every call to it (foreign keys).

CREATE TABLE Services (
    ServiceID   INTEGER PRIMARY KEY,
    Name        VARCHAR(255) NOT NULL,
    Description VARCHAR(4000),
    Enabled     VARCHAR(1) NOT NULL,
    Namespace   VARCHAR(255) NOT NULL,
    Execmode    INTEGER NOT NULL,
    PLUGINID    INTEGER
);

CREATE TABLE Parameters (
    ParamID     INTEGER PRIMARY KEY,
    Name        VARCHAR(255) NOT NULL,
    Description VARCHAR(4000)
);

CREATE TABLE InputParameters (
    InputParamID INTEGER PRIMARY KEY,
    ServiceID    INTEGER NOT NULL REFERENCES Services ON DELETE CASCADE,
    ParamID      INTEGER NOT NULL,
    Ordered      INTEGER NOT NULL
);

CREATE TABLE ServiceCalls (
    CallID        INTEGER PRIMARY KEY,
    ServiceID     INTEGER NOT NULL REFERENCES Services ON DELETE CASCADE,
    CalledID      INTEGER REFERENCES Services ON DELETE CASCADE,
    Ordered       INTEGER NOT NULL,
    Transactional VARCHAR(1)
);

CREATE TABLE CallParameters (
    CallParamID INTEGER PRIMARY KEY,
    ParamID     INTEGER NOT NULL,
    CallID      INTEGER NOT NULL REFERENCES ServiceCalls ON DELETE CASCADE,
    Ordered     INTEGER NOT NULL,
    Required    VARCHAR(1)
);

CREATE TABLE PARPLUGIN (
    PLUGINID      INTEGER PRIMARY KEY,
    NAME          VARCHAR(255) NOT NULL,
    NAMESPACE     VARCHAR(255) NOT NULL,
    DESCRIPTION   VARCHAR(4000),
    MAJOR_VERSION INTEGER NOT NULL,
    MINOR_VERSION INTEGER NOT NULL,
    REVISION      INTEGER NOT NULL,
    TIMESTAMP     TIMESTAMP NOT NULL,
    PLUGIN_DATA   BYTEA,
    CLASSNAME     VARCHAR(255),
    PACKAGENAME   VARCHAR(255)
);

CREATE SEQUENCE ServiceIDSequence;
CREATE SEQUENCE ParametersIDSequence;
CREATE SEQUENCE InputParametersSequence;
CREATE SEQUENCE ServicesCallSequence;
CREATE SEQUENCE CallParametersSequence;
CREATE SEQUENCE PLUGINIDSequence;

-- Data that plug-ins save: messages made of parts, each addressed by ID and MSG_SEQUENCE.
CREATE TABLE DATABASE_MESSAGE (
    MSG_ID       BIGINT NOT NULL,
    ID           BIGINT NOT NULL,
    MSG_SEQUENCE INTEGER NOT NULL,
    IS_OBJECT    VARCHAR(1) NOT NULL,
    DATA         BYTEA,
    HOST         VARCHAR(255),
    DESCRIPTION  VARCHAR(4000),
    PAR_NAME     VARCHAR(255),
    JOB_ID       BIGINT,
    CONTENT_TYPE VARCHAR(255),
    PRIMARY KEY (MSG_ID, ID, MSG_SEQUENCE)
);

CREATE SEQUENCE DATABASE_MESSAGE_SEQ;
