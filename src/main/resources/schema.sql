-- iCanteen MariaDB schema: the tables and columns named by the application's SQL.
--
-- Load order:  schema.sql, then schema-function.sql (the GetKonto function), then optionally
-- stubs/demo-data.sql.  Every file can be run by the mariadb client
-- (mariadb DB < file) and by Spring's ScriptUtils (statements end with ';', no DELIMITER).
-- Re-runnable: everything is dropped first.
--
-- Notes on naming:
--  * Table names are lower case, as the code writes them (table names are case sensitive on
--    Linux); column names keep the spelling the code uses most (MariaDB treats them case
--    insensitively).
--  * tstravnicistat (login account, one row per member) and tstravnici (validity periods of a
--    member) share only the column Stravnik_Id.  They are read together with SELECT *, and
--    Spring's SqlRowSet takes the first column of a given name, so no other column name is
--    repeated between tstravnicistat, tstravnici, tvydejny and tkategorie.
--  * Date columns that the code compares to '0000-00-00' are plain DATE NULL; NULL is the
--    "no end" value.  No zero-date defaults are used anywhere.

SET NAMES utf8mb4;

DROP FUNCTION IF EXISTS GetKonto;

DROP TABLE IF EXISTS tstravnicistat;
DROP TABLE IF EXISTS tstravnici;
DROP TABLE IF EXISTS tvydejny;
DROP TABLE IF EXISTS tkategorie;
DROP TABLE IF EXISTS tjidelna;
DROP TABLE IF EXISTS tplatby;
DROP TABLE IF EXISTS tzpusobplatby;
DROP TABLE IF EXISTS tdruhplatby;
DROP TABLE IF EXISTS tobjednavky;
DROP TABLE IF EXISTS jidlo;
DROP TABLE IF EXISTS tchody;
DROP TABLE IF EXISTS tcenik;
DROP TABLE IF EXISTS rtr_sablony;
DROP TABLE IF EXISTS tzasji;
DROP TABLE IF EXISTS ic_meal_relation;
DROP TABLE IF EXISTS rtr_setting;
DROP TABLE IF EXISTS rtr_status;
DROP TABLE IF EXISTS rtr_statistics;
DROP TABLE IF EXISTS rtr_audit_type;
DROP TABLE IF EXISTS ic_userpreferences;
DROP TABLE IF EXISTS ic_messages;
DROP TABLE IF EXISTS ic_message_type;
DROP TABLE IF EXISTS ic_message_confirmation;
DROP TABLE IF EXISTS alergeny;
DROP TABLE IF EXISTS alergeny_lang;
DROP TABLE IF EXISTS talergstr;
DROP TABLE IF EXISTS ic_passwordreset_request;
DROP TABLE IF EXISTS ic_sendmail_request;
DROP TABLE IF EXISTS ic_sendmail_content;
DROP TABLE IF EXISTS ic_family_accounts;
DROP TABLE IF EXISTS ic_registration_data;
DROP TABLE IF EXISTS ic_registration_period;

-- ---------------------------------------------------------------------------------------------
-- Members
-- ---------------------------------------------------------------------------------------------

-- The member's login account and personal data, one row per member (Stravnik_Id).
CREATE TABLE tstravnicistat (
    Stravnik_Id        INT NOT NULL AUTO_INCREMENT,
    StravnikLoginName  VARCHAR(255) NULL,
    StravnikPassword   VARCHAR(255) NULL,
    accountLocked      TINYINT NOT NULL DEFAULT 0,
    zmenenyUdaje       TINYINT NOT NULL DEFAULT 0,
    role               VARCHAR(255) NOT NULL DEFAULT 'ROLE_USER',
    locale             VARCHAR(255) NOT NULL DEFAULT 'cs',
    homePage           VARCHAR(255) NULL,
    StravnikJmeno      VARCHAR(255) NULL,
    StravnikPrijmeni   VARCHAR(255) NULL,
    DatumNarozeni      DATE NULL,
    StravnikUliceCislo VARCHAR(255) NULL,
    StravnikMesto      VARCHAR(255) NULL,
    StravnikPsc        VARCHAR(255) NULL,
    defaultVydejna     INT NULL,
    saveVydejna        TINYINT NOT NULL DEFAULT 0,
    specialniPravidlo  INT NOT NULL DEFAULT 0,
    StravnikVarSymbol  VARCHAR(255) NULL,
    StravnikPredcisli  VARCHAR(255) NULL,
    StravnikCisloUctu  VARCHAR(255) NULL,
    StravnikKodBanky   VARCHAR(255) NULL,
    inkMin             DECIMAL(10,2) NULL,
    inkMax             DECIMAL(10,2) NULL,
    kreditSend         DECIMAL(10,2) NULL,
    lastKredit         DATETIME NULL,
    PRIMARY KEY (Stravnik_Id),
    KEY ix_tstravnicistat_login (StravnikLoginName)
) DEFAULT CHARSET=utf8mb4;

-- Validity periods of a member (stravnici_id), each tied to the account by Stravnik_Id.
CREATE TABLE tstravnici (
    stravnici_id        INT NOT NULL AUTO_INCREMENT,
    Stravnik_Id         INT NOT NULL,
    platnostOd          DATE NOT NULL,
    platnostDo          DATE NULL,
    evCis               VARCHAR(255) NULL,
    StravnikCis         VARCHAR(255) NULL,
    Kategorie_ID        INT NULL,
    StravnikEmail       VARCHAR(255) NULL,
    StravnikGSM         VARCHAR(255) NULL,
    StravnikSpecSymbol  VARCHAR(255) NULL,
    ZpusobPlatbyMenu_Id INT NULL,
    hromadny            TINYINT NOT NULL DEFAULT 0,
    limitKr             DECIMAL(10,2) NULL,
    SimulaceKr          TINYINT NOT NULL DEFAULT 0,
    DefVlastChodu_id    INT NULL,
    FixVyd              TINYINT NOT NULL DEFAULT 0,
    cafeteria           TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (stravnici_id),
    KEY ix_tstravnici_stravnik (Stravnik_Id),
    KEY ix_tstravnici_evcis (evCis),
    KEY ix_tstravnici_cis (StravnikCis)
) DEFAULT CHARSET=utf8mb4;

-- Serveries.
CREATE TABLE tvydejny (
    vydejna_id      INT NOT NULL,
    vydejnaTxt      VARCHAR(255) NULL,
    verejna         TINYINT NOT NULL DEFAULT 0,
    showBeforeLogin TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (vydejna_id)
) DEFAULT CHARSET=utf8mb4;

-- Member categories.
CREATE TABLE tkategorie (
    kategorie_id        INT NOT NULL,
    velikostPorce       INT NULL,
    comgateMinimalLimit INT NOT NULL DEFAULT 0,
    PRIMARY KEY (kategorie_id)
) DEFAULT CHARSET=utf8mb4;

-- The canteen itself (read as the first row by jidelna_id).
CREATE TABLE tjidelna (
    jidelna_id INT NOT NULL,
    nazev      VARCHAR(255) NULL,
    ulice      VARCHAR(255) NULL,
    mesto      VARCHAR(255) NULL,
    psc        VARCHAR(255) NULL,
    ico        VARCHAR(255) NULL,
    dic        VARCHAR(255) NULL,
    mail       VARCHAR(255) NULL,
    telefon    VARCHAR(255) NULL,
    pracovnik  VARCHAR(255) NULL,
    kodBanky   VARCHAR(255) NULL,
    nazevBanky VARCHAR(255) NULL,
    cisloUctu  VARCHAR(255) NULL,
    PRIMARY KEY (jidelna_id)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Payments
-- ---------------------------------------------------------------------------------------------

-- Payments (deposits positive, withdrawals negative).  The code names no key column.
CREATE TABLE tplatby (
    Stravnik_Id          INT NOT NULL,
    Castka               DECIMAL(10,2) NOT NULL,
    DatumPlatby          DATE NULL,
    DatPl                DATE NULL,
    ZpusobPlatby_Id      INT NULL,
    DruhPlatby_Id        INT NULL,
    Poznamka             VARCHAR(255) NULL,
    cafeteria_request_id BIGINT NULL,
    KEY ix_tplatby_stravnik (Stravnik_Id, DatumPlatby)
) DEFAULT CHARSET=utf8mb4;

-- Payment methods; ZpusobPlabtyHotovost (sic) is the method index the code looks up.
CREATE TABLE tzpusobplatby (
    ZpusobPlatby_Id      INT NOT NULL,
    ZpusobPlatbyTxt      VARCHAR(255) NULL,
    ZpusobPlabtyHotovost INT NOT NULL,
    PRIMARY KEY (ZpusobPlatby_Id)
) DEFAULT CHARSET=utf8mb4;

-- Payment types; DruhPlatbyTyp is the type index the code looks up.
CREATE TABLE tdruhplatby (
    DruhPlatby_Id INT NOT NULL,
    DruhPlatbyTxt VARCHAR(255) NULL,
    DruhPlatbyTyp INT NOT NULL,
    PRIMARY KEY (DruhPlatby_Id)
) DEFAULT CHARSET=utf8mb4;

-- The ids differ from the indexes on purpose: the code must look ids up by index.
INSERT INTO tzpusobplatby (ZpusobPlatby_Id, ZpusobPlatbyTxt, ZpusobPlabtyHotovost) VALUES
    (1, 'Hotovost', 1),
    (2, 'Inkaso', 11),
    (3, 'Bufet - prodej', 13),
    (4, 'Bufet - storno', 14),
    (5, 'Cafeterie - docházka', 16),
    (6, 'Cafeterie', 17),
    (7, 'Platební brána (karta)', 18),
    (8, 'Systém', 20);

INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyTxt, DruhPlatbyTyp) VALUES
    (1, 'Stravné', 1),
    (2, 'Cafeterie - přečerpání', 14);

-- ---------------------------------------------------------------------------------------------
-- Meals and orders
-- ---------------------------------------------------------------------------------------------

-- Orders: Platne >= 0 is a valid order, a negative value a cancelled one.
CREATE TABLE tobjednavky (
    objednavka_id INT NOT NULL AUTO_INCREMENT,
    Stravnik_Id   INT NOT NULL,
    chod_id       INT NOT NULL,
    datum         DATE NOT NULL,
    kusu          INT NOT NULL DEFAULT 1,
    Platne        INT NOT NULL DEFAULT 1,
    cena          DECIMAL(10,2) NOT NULL DEFAULT 0,
    dotace        DECIMAL(10,2) NOT NULL DEFAULT 0,
    vydejna_id    INT NULL,
    PRIMARY KEY (objednavka_id),
    KEY ix_tobjednavky_stravnik (Stravnik_Id, datum)
) DEFAULT CHARSET=utf8mb4;

-- Menu: one row per course (cid = tchody.chod_id), day and servery (id_misto = vydejna_id).
CREATE TABLE jidlo (
    id        INT NOT NULL AUTO_INCREMENT,
    cid       INT NOT NULL,
    datum     DATE NOT NULL,
    schvaleno TINYINT NOT NULL DEFAULT 0,
    id_misto  INT NOT NULL,
    PRIMARY KEY (id),
    KEY ix_jidlo_misto_datum (id_misto, datum)
) DEFAULT CHARSET=utf8mb4;

-- Courses.
CREATE TABLE tchody (
    chod_id      INT NOT NULL,
    zobrazitchod TINYINT NOT NULL DEFAULT 1,
    PRIMARY KEY (chod_id)
) DEFAULT CHARSET=utf8mb4;

-- Price list validity of a course per category (platnostcenydo NULL = open ended).
CREATE TABLE tcenik (
    chod_id        INT NOT NULL,
    kategorie_id   INT NOT NULL,
    platnostcenyod DATE NOT NULL,
    platnostcenydo DATE NULL,
    KEY ix_tcenik_chod (chod_id, kategorie_id)
) DEFAULT CHARSET=utf8mb4;

-- Templates: a course (variant = chod_id) is offered between platiOd and platiDo;
-- id_kategorie 0 or NULL = every category.
CREATE TABLE rtr_sablony (
    variant      INT NOT NULL,
    platiOd      DATE NOT NULL,
    platiDo      DATE NOT NULL,
    id_kategorie INT NULL,
    KEY ix_rtr_sablony_variant (variant)
) DEFAULT CHARSET=utf8mb4;

-- Courses a member may not order.
CREATE TABLE tzasji (
    stravnik_id INT NOT NULL,
    chod_id     INT NOT NULL,
    PRIMARY KEY (stravnik_id, chod_id)
) DEFAULT CHARSET=utf8mb4;

-- Relations between courses: the dependent course (e.g. soup) is tied to a main course.
-- strategy 1..4 (SIMPLE, BASIC, TYPE, COMPLEX); vydejna_id 0 = every servery,
-- kategorie_id 0 = every category.
CREATE TABLE ic_meal_relation (
    relation_id       INT NOT NULL AUTO_INCREMENT,
    main_meal_id      INT NOT NULL,
    dependent_meal_id INT NOT NULL,
    auto              TINYINT NOT NULL DEFAULT 0,
    max_count         INT NOT NULL DEFAULT 1,
    strategy          INT NOT NULL DEFAULT 1,
    vydejna_id        INT NOT NULL DEFAULT 0,
    kategorie_id      INT NOT NULL DEFAULT 0,
    PRIMARY KEY (relation_id),
    KEY ix_ic_meal_relation_dependent (dependent_meal_id)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Settings, status, audit
-- ---------------------------------------------------------------------------------------------

-- Global settings: flags in settingValue, texts (infoUzivatele, gdprInfo, dietInfo, ...) in
-- settingDescription.
CREATE TABLE rtr_setting (
    settingKey         VARCHAR(255) NOT NULL,
    settingValue       VARCHAR(255) NULL,
    settingDescription TEXT NULL,
    PRIMARY KEY (settingKey)
) DEFAULT CHARSET=utf8mb4;

-- Blocking status rows (vydejna_id / kategorie_id 0 = every one; TimeTo NULL = no end).
CREATE TABLE rtr_status (
    status       INT NOT NULL DEFAULT 0,
    vydejna_id   INT NOT NULL DEFAULT 0,
    kategorie_id INT NOT NULL DEFAULT 0,
    TimeFrom     DATETIME NULL,
    TimeTo       DATETIME NULL
) DEFAULT CHARSET=utf8mb4;

-- Audit log (type 7 = login, message = IP address).
CREATE TABLE rtr_statistics (
    id          INT NOT NULL AUTO_INCREMENT,
    stravnik_id INT NULL,
    type        INT NOT NULL,
    date        DATETIME NOT NULL,
    message     VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY ix_rtr_statistics_stravnik (stravnik_id, type, date)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE rtr_audit_type (
    auditType INT NOT NULL,
    auditTxt  VARCHAR(255) NULL,
    language  VARCHAR(255) NOT NULL,
    PRIMARY KEY (auditType, language)
) DEFAULT CHARSET=utf8mb4;

INSERT INTO rtr_audit_type (auditType, auditTxt, language) VALUES
    (2, 'Změna nastavení', 'cs'),
    (2, 'Settings change', 'en'),
    (7, 'Přihlášení', 'cs'),
    (7, 'Login', 'en'),
    (8, 'Obnova hesla', 'cs'),
    (8, 'Password recovery', 'en');

-- ---------------------------------------------------------------------------------------------
-- Member preferences, messages, allergens
-- ---------------------------------------------------------------------------------------------

CREATE TABLE ic_userpreferences (
    stravnik_id  INT NOT NULL,
    settingKey   VARCHAR(255) NOT NULL,
    settingValue VARCHAR(255) NULL,
    PRIMARY KEY (stravnik_id, settingKey)
) DEFAULT CHARSET=utf8mb4;

-- Messages to members (stravnik_id NULL = everybody).  requiresConfirmation: 0 = none,
-- 1 = must be confirmed, 2 or more = blocking until confirmed.
CREATE TABLE ic_messages (
    message_id           INT NOT NULL AUTO_INCREMENT,
    stravnik_id          INT NULL,
    messageType          INT NULL,
    message              TEXT NULL,
    showFrom             DATETIME NOT NULL,
    showTill             DATETIME NULL,
    requiresConfirmation INT NOT NULL DEFAULT 0,
    PRIMARY KEY (message_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ic_message_type (
    messageType INT NOT NULL,
    messageTxt  VARCHAR(255) NULL,
    PRIMARY KEY (messageType)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ic_message_confirmation (
    stravnik_id INT NOT NULL,
    message_id  INT NOT NULL,
    date        DATETIME NOT NULL,
    KEY ix_ic_message_confirmation (message_id, stravnik_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE alergeny (
    id      INT NOT NULL AUTO_INCREMENT,
    cislo   INT NOT NULL,
    pismeno VARCHAR(255) NOT NULL DEFAULT '',
    nazev   VARCHAR(255) NULL,
    popis   TEXT NULL,
    PRIMARY KEY (id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE alergeny_lang (
    id_alergen INT NOT NULL,
    language   VARCHAR(255) NOT NULL,
    text       VARCHAR(255) NULL,
    popis      TEXT NULL,
    PRIMARY KEY (id_alergen, language)
) DEFAULT CHARSET=utf8mb4;

-- Allergens a member selected.
CREATE TABLE talergstr (
    stravnik_id INT NOT NULL,
    alergeny_id INT NOT NULL,
    PRIMARY KEY (stravnik_id, alergeny_id)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Mailing, password reset, family accounts
-- ---------------------------------------------------------------------------------------------

-- result: 0 = unused, 1 = used/invalidated.
CREATE TABLE ic_passwordreset_request (
    stravnik_id INT NOT NULL,
    token       VARCHAR(255) NOT NULL,
    dateCreated DATETIME NOT NULL,
    validUntil  DATETIME NOT NULL,
    result      INT NOT NULL DEFAULT 0,
    KEY ix_ic_passwordreset_token (token),
    KEY ix_ic_passwordreset_stravnik (stravnik_id)
) DEFAULT CHARSET=utf8mb4;

-- result: 0 = pending, 1 = sent, -1 = failed.  request_id is a plain (signed) INT: the code
-- casts it to Integer.
CREATE TABLE ic_sendmail_request (
    request_id      INT NOT NULL AUTO_INCREMENT,
    stravnik_id     INT NOT NULL,
    template_id     INT NOT NULL,
    content_id      INT NULL,
    dateCreated     DATETIME NOT NULL,
    dateRequestSend DATETIME NOT NULL,
    dateSent        DATETIME NULL,
    result          INT NOT NULL DEFAULT 0,
    PRIMARY KEY (request_id),
    KEY ix_ic_sendmail_request_stravnik (stravnik_id, template_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ic_sendmail_content (
    content_id INT NOT NULL AUTO_INCREMENT,
    subject    VARCHAR(255) NULL,
    content    TEXT NULL,
    PRIMARY KEY (content_id)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE ic_family_accounts (
    stravnik1_id INT NOT NULL,
    stravnik2_id INT NOT NULL,
    PRIMARY KEY (stravnik1_id, stravnik2_id)
) DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------------------------
-- Registration
-- ---------------------------------------------------------------------------------------------

-- One row per e-mail (the INSERT uses ON DUPLICATE KEY UPDATE on it).
CREATE TABLE ic_registration_data (
    email          VARCHAR(255) NOT NULL,
    reg_uuid       VARCHAR(255) NULL,
    token          VARCHAR(255) NULL,
    created        DATETIME NULL,
    email_sent     DATETIME NULL,
    email_verified DATETIME NULL,
    data           TEXT NULL,
    accepted       DATETIME NULL,
    regper_id      INT NULL,
    stravnik_id    INT NULL,
    UNIQUE KEY ux_ic_registration_data_email (email)
) DEFAULT CHARSET=utf8mb4;

-- Registration periods (dateTo NULL = open ended).
CREATE TABLE ic_registration_period (
    regper_id      INT NOT NULL AUTO_INCREMENT,
    period_name    VARCHAR(255) NULL,
    dateFrom       DATE NOT NULL,
    dateTo         DATE NULL,
    firstOrderDate DATE NULL,
    PRIMARY KEY (regper_id)
) DEFAULT CHARSET=utf8mb4;
