-- Demo data for trying the application out.  Load after src/main/resources/schema.sql and
-- src/main/resources/schema-function.sql:
--   mariadb -uroot DB < src/main/resources/schema.sql
--   mariadb -uroot DB < src/main/resources/schema-function.sql
--   mariadb -uroot DB < stubs/demo-data.sql
-- Dates are relative to the day of loading (CURDATE()), so the data stays current.
--
-- Members (login / password):
--   novak   / novak123    Stravnik_Id 1, stravnici_id 101: valid, BCrypt password, e-mail, phone,
--                         variable symbol 1001, orders and a 500.00 deposit
--   svoboda / svoboda123  Stravnik_Id 2, stravnici_id 102: valid, password stored in plain text
--                         (for the BCrypt conversion task), no variable symbol, 300.00 deposit,
--                         low-credit mail ('noEnoughCredit') wanted below 400.00
--   dvorak  / dvorak123   Stravnik_Id 3, stravnici_id 103: membership ended last month
--   cerna   / cerna123    Stravnik_Id 4, stravnici_id 104: account locked
-- stravnici_id (validity period) differs from Stravnik_Id (account) on purpose.
--
-- Expected credit: GetKonto(1, 0) = 500.00 - 195.00 = 305.00, GetKonto(1, 1) = 345.00
-- (with subsidies); GetKonto(2, 0) = 300.00.  (If today is a Saturday or Sunday that falls on
-- the 1st or 2nd of the month, the first weekday of the month is next Monday and novak has one
-- order fewer.)

SET NAMES utf8mb4;

SET @today = CURDATE();
SET @month_start = DATE_SUB(@today, INTERVAL DAYOFMONTH(@today) - 1 DAY);
SET @first_weekday = DATE_ADD(@month_start, INTERVAL (CASE WEEKDAY(@month_start) WHEN 5 THEN 2 WHEN 6 THEN 1 ELSE 0 END) DAY);
SET @next_monday = DATE_ADD(@today, INTERVAL 7 - WEEKDAY(@today) DAY);

-- ---------------------------------------------------------------------------------------------
-- Canteen, serveries, categories
-- ---------------------------------------------------------------------------------------------

INSERT INTO tjidelna (jidelna_id, nazev, ulice, mesto, psc, ico, dic, mail, telefon, pracovnik, kodBanky, nazevBanky, cisloUctu) VALUES
    (1, 'Školní jídelna Demo', 'Jídelní 1', 'Praha', '110 00', '12345678', 'CZ12345678', 'jidelna@example.com', '+420 222 333 444', 'Jana Vedoucí', '2010', 'Fio banka', '2400123455');

INSERT INTO tvydejny (vydejna_id, vydejnaTxt, verejna, showBeforeLogin) VALUES
    (1, 'Hlavní jídelna', 1, 1),
    (2, 'Výdejna Sever', 1, 1),
    (3, 'Bufet (neveřejný)', 0, 0);

INSERT INTO tkategorie (kategorie_id, velikostPorce, comgateMinimalLimit) VALUES
    (1, 1, 0),
    (2, 2, 0);

-- ---------------------------------------------------------------------------------------------
-- Settings (flags in settingValue, texts in settingDescription)
-- ---------------------------------------------------------------------------------------------

INSERT INTO rtr_setting (settingKey, settingValue, settingDescription) VALUES
    ('checkJidelnicek', '1', 'Objednávat jen ze schváleného jídelníčku'),
    ('useWeekends', '0', 'Objednávky o víkendech'),
    ('showWeekends', '1', 'Zobrazovat víkendy v kalendáři'),
    ('useDonation', '0', 'Používat dotace'),
    ('useRelations', '1', 'Relace mezi chody'),
    ('checkPasswordTask', '1', 'Převádět hesla do BCrypt'),
    ('mesicniAvailable', '1', 'Měsíční kalendář'),
    ('tydenniAvailable', '1', 'Týdenní nabídka'),
    ('kreditAvailable', '1', 'Zobrazovat kredit'),
    ('alergensAvailable', '1', 'Zobrazovat alergeny'),
    ('localeAvailable', '1', 'Přepínání jazyků'),
    ('lastLoginAvailable', '1', 'Zobrazovat poslední přihlášení'),
    ('changeServeryAvailable', '1', 'Změna výdejny'),
    ('registrationAvailable', '1', 'Přihlášky do jídelny'),
    ('infoUzivatele', NULL, 'Vítejte v objednávkovém systému demo jídelny.'),
    ('gdprInfo', NULL, '<h3>Ochrana osobních údajů</h3><p>Vaše údaje zpracováváme jen pro <b>evidenci stravování</b>.</p><script>alert("gdpr")</script>'),
    ('dietInfo', NULL, '<p>Dietní stravování je nutné <i>předem</i> domluvit s vedoucí jídelny.</p><script>document.location="http://example.com/"</script>');

-- ---------------------------------------------------------------------------------------------
-- Registration periods: one running, one ended
-- ---------------------------------------------------------------------------------------------

INSERT INTO ic_registration_period (regper_id, period_name, dateFrom, dateTo, firstOrderDate) VALUES
    (1, 'Přihlášky - aktuální období', DATE_SUB(@today, INTERVAL 30 DAY), DATE_ADD(@today, INTERVAL 60 DAY), DATE_ADD(@today, INTERVAL 7 DAY)),
    (2, 'Přihlášky - minulé období', DATE_SUB(@today, INTERVAL 400 DAY), DATE_SUB(@today, INTERVAL 200 DAY), DATE_SUB(@today, INTERVAL 190 DAY));

-- ---------------------------------------------------------------------------------------------
-- Members
-- ---------------------------------------------------------------------------------------------

INSERT INTO tstravnicistat (Stravnik_Id, StravnikLoginName, StravnikPassword, accountLocked, zmenenyUdaje, role, locale,
        StravnikJmeno, StravnikPrijmeni, DatumNarozeni, StravnikUliceCislo, StravnikMesto, StravnikPsc,
        defaultVydejna, saveVydejna, specialniPravidlo, StravnikVarSymbol,
        StravnikPredcisli, StravnikCisloUctu, StravnikKodBanky, inkMin, inkMax, kreditSend) VALUES
    (1, 'novak', '$2a$10$sNsOlnjSmFrL5ped2nPZ2eUpN52oklOXipFZtt9bWLgea.vcG9GgC', 0, 0, 'ROLE_USER', 'cs',
        'Jan', 'Novák', '1990-05-12', 'Dlouhá 12', 'Praha', '110 00',
        1, 0, 0, '1001',
        '19', '123456789', '0800', 200.00, 1000.00, 100.00),
    (2, 'svoboda', 'svoboda123', 0, 0, 'ROLE_USER', 'cs',
        'Petr', 'Svoboda', '1985-11-03', 'Krátká 5', 'Brno', '602 00',
        2, 0, 0, NULL,
        NULL, NULL, NULL, NULL, NULL, 400.00),
    (3, 'dvorak', '$2a$10$y3UewhZfTlq6XzopT3Tg.exROCjRBKTRqX258de2mkLAgQkYcpnfK', 0, 0, 'ROLE_USER', 'en',
        'Tomáš', 'Dvořák', '1978-02-20', 'Polní 8', 'Praha', '130 00',
        1, 0, 0, '1003',
        NULL, NULL, NULL, NULL, NULL, NULL),
    (4, 'cerna', '$2a$10$pZt2XG0zQ5zeeZ6R.as8u.HywhG4Tgo5Lcr0J7o3pe7viq4tNL9BS', 1, 0, 'ROLE_USER', 'cs',
        'Eva', 'Černá', '2001-07-30', 'Lesní 3', 'Praha', '140 00',
        1, 0, 0, '1004',
        NULL, NULL, NULL, NULL, NULL, NULL);

INSERT INTO tstravnici (stravnici_id, Stravnik_Id, platnostOd, platnostDo, evCis, StravnikCis, Kategorie_ID,
        StravnikEmail, StravnikGSM, StravnikSpecSymbol, ZpusobPlatbyMenu_Id, hromadny, limitKr, SimulaceKr,
        DefVlastChodu_id, FixVyd, cafeteria) VALUES
    (101, 1, DATE_SUB(@today, INTERVAL 1 YEAR), NULL, 'E1001', 'OS1001', 1,
        'novak@example.com', '+420601123456', NULL, 11, 0, 0.00, 1, NULL, 0, 0),
    (102, 2, DATE_SUB(@today, INTERVAL 1 YEAR), DATE_ADD(@today, INTERVAL 1 YEAR), 'E1002', 'OS1002', 2,
        'svoboda@example.com', '+420602000002', NULL, NULL, 0, 0.00, 1, NULL, 0, 1),
    (103, 3, DATE_SUB(@today, INTERVAL 2 YEAR), DATE_SUB(@today, INTERVAL 1 MONTH), 'E1003', 'OS1003', 1,
        'dvorak@example.com', '+420603000003', NULL, NULL, 0, 0.00, 1, NULL, 0, 0),
    (104, 4, DATE_SUB(@today, INTERVAL 1 YEAR), NULL, 'E1004', 'OS1004', 1,
        'cerna@example.com', '+420604000004', NULL, NULL, 0, 0.00, 1, NULL, 0, 0);

-- ---------------------------------------------------------------------------------------------
-- Courses and menu.  Course 1 = lunch 1, 2 = lunch 2, 3 = soup (tied to the lunches).
-- ---------------------------------------------------------------------------------------------

INSERT INTO tchody (chod_id, zobrazitchod) VALUES
    (1, 1),
    (2, 1),
    (3, 1);

INSERT INTO tcenik (chod_id, kategorie_id, platnostcenyod, platnostcenydo) VALUES
    (1, 1, DATE_SUB(@today, INTERVAL 1 YEAR), NULL),
    (1, 2, DATE_SUB(@today, INTERVAL 1 YEAR), NULL),
    (2, 1, DATE_SUB(@today, INTERVAL 1 YEAR), NULL),
    (2, 2, DATE_SUB(@today, INTERVAL 1 YEAR), NULL),
    (3, 1, DATE_SUB(@today, INTERVAL 1 YEAR), NULL),
    (3, 2, DATE_SUB(@today, INTERVAL 1 YEAR), NULL);

INSERT INTO rtr_sablony (variant, platiOd, platiDo, id_kategorie) VALUES
    (1, DATE_SUB(@today, INTERVAL 1 YEAR), DATE_ADD(@today, INTERVAL 1 YEAR), 0),
    (2, DATE_SUB(@today, INTERVAL 1 YEAR), DATE_ADD(@today, INTERVAL 1 YEAR), 0),
    (3, DATE_SUB(@today, INTERVAL 1 YEAR), DATE_ADD(@today, INTERVAL 1 YEAR), 0);

-- Approved menu: every weekday of the current month and of next week, all three courses, at
-- serveries 1 and 2.
INSERT INTO jidlo (cid, datum, schvaleno, id_misto)
SELECT c.cid, d.datum, 1, v.id_misto
  FROM (SELECT DISTINCT datum FROM (
            SELECT DATE_ADD(@month_start, INTERVAL n.n DAY) AS datum
              FROM (SELECT 0 n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4
                    UNION ALL SELECT 5 UNION ALL SELECT 6 UNION ALL SELECT 7 UNION ALL SELECT 8 UNION ALL SELECT 9
                    UNION ALL SELECT 10 UNION ALL SELECT 11 UNION ALL SELECT 12 UNION ALL SELECT 13 UNION ALL SELECT 14
                    UNION ALL SELECT 15 UNION ALL SELECT 16 UNION ALL SELECT 17 UNION ALL SELECT 18 UNION ALL SELECT 19
                    UNION ALL SELECT 20 UNION ALL SELECT 21 UNION ALL SELECT 22 UNION ALL SELECT 23 UNION ALL SELECT 24
                    UNION ALL SELECT 25 UNION ALL SELECT 26 UNION ALL SELECT 27 UNION ALL SELECT 28 UNION ALL SELECT 29
                    UNION ALL SELECT 30) n
             WHERE MONTH(DATE_ADD(@month_start, INTERVAL n.n DAY)) = MONTH(@month_start)
            UNION
            SELECT DATE_ADD(@next_monday, INTERVAL n.n DAY)
              FROM (SELECT 0 n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4) n
        ) days WHERE WEEKDAY(datum) < 5) d
 CROSS JOIN (SELECT 1 cid UNION ALL SELECT 2 UNION ALL SELECT 3) c
 CROSS JOIN (SELECT 1 id_misto UNION ALL SELECT 2) v
 ORDER BY d.datum, v.id_misto, c.cid;

-- Not yet approved menu for the week after next at servery 1.
INSERT INTO jidlo (cid, datum, schvaleno, id_misto)
SELECT c.cid, DATE_ADD(@next_monday, INTERVAL 7 + n.n DAY), 0, 1
  FROM (SELECT 0 n UNION ALL SELECT 1 UNION ALL SELECT 2 UNION ALL SELECT 3 UNION ALL SELECT 4) n
 CROSS JOIN (SELECT 1 cid UNION ALL SELECT 2 UNION ALL SELECT 3) c
 WHERE NOT EXISTS (SELECT 1 FROM jidlo j WHERE j.id_misto = 1 AND j.cid = c.cid
                      AND j.datum = DATE_ADD(@next_monday, INTERVAL 7 + n.n DAY))
 ORDER BY n.n, c.cid;

-- The soup (3) is tied to either lunch: at most one soup per lunch ordered (strategy 2 = BASIC),
-- at every servery (0) and for every category (0).
INSERT INTO ic_meal_relation (main_meal_id, dependent_meal_id, auto, max_count, strategy, vydejna_id, kategorie_id) VALUES
    (1, 3, 0, 1, 2, 0, 0),
    (2, 3, 0, 1, 2, 0, 0);

-- ---------------------------------------------------------------------------------------------
-- Orders and payments
-- ---------------------------------------------------------------------------------------------

-- novak at servery 1: lunch 1 on the first weekday of the month and next Monday and Tuesday,
-- soup next Monday, lunch 2 next Wednesday (valid, 195.00 in all, 40.00 of it subsidised), and a
-- cancelled lunch next Thursday (Platne -1, not counted).
INSERT INTO tobjednavky (Stravnik_Id, chod_id, datum, kusu, Platne, cena, dotace, vydejna_id)
SELECT 1, j.cid, j.datum, 1, 1, 45.00, 10.00, j.id_misto
  FROM jidlo j
 WHERE j.id_misto = 1 AND j.schvaleno = 1 AND j.cid = 1
   AND j.datum IN (@first_weekday, @next_monday, DATE_ADD(@next_monday, INTERVAL 1 DAY))
 ORDER BY j.datum;

INSERT INTO tobjednavky (Stravnik_Id, chod_id, datum, kusu, Platne, cena, dotace, vydejna_id) VALUES
    (1, 3, @next_monday, 1, 1, 15.00, 0.00, 1),
    (1, 2, DATE_ADD(@next_monday, INTERVAL 2 DAY), 1, 1, 45.00, 10.00, 1),
    (1, 1, DATE_ADD(@next_monday, INTERVAL 3 DAY), 1, -1, 45.00, 10.00, 1);

-- Deposits: method id 1 = index 1 (cash), type id 1 = index 1 (meal).
INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, DatPl, ZpusobPlatby_Id, DruhPlatby_Id, Poznamka, cafeteria_request_id) VALUES
    (1, 500.00, @month_start, @month_start, 1, 1, 'Vklad hotově', NULL),
    (2, 300.00, @month_start, @month_start, 1, 1, 'Vklad hotově', NULL);

-- ---------------------------------------------------------------------------------------------
-- Allergens
-- ---------------------------------------------------------------------------------------------

INSERT INTO alergeny (id, cislo, pismeno, nazev, popis) VALUES
    (1, 1, 'a', 'Pšenice', 'Obiloviny obsahující lepek - pšenice'),
    (2, 1, 'b', 'Žito', 'Obiloviny obsahující lepek - žito'),
    (3, 3, '', 'Vejce', 'Vejce a výrobky z nich'),
    (4, 7, '', 'Mléko', 'Mléko a výrobky z něj (včetně laktózy)'),
    (5, 9, '', 'Celer', 'Celer a výrobky z něj'),
    (6, 12, '', 'Oxid siřičitý a siřičitany', 'V koncentracích vyšších než 10 mg/kg');

INSERT INTO alergeny_lang (id_alergen, language, text, popis) VALUES
    (1, 'en', 'Wheat', 'Cereals containing gluten - wheat'),
    (3, 'en', 'Eggs', 'Eggs and products thereof'),
    (4, 'en', 'Milk', 'Milk and products thereof (including lactose)');

-- novak avoids milk.
INSERT INTO talergstr (stravnik_id, alergeny_id) VALUES
    (1, 4);

-- ---------------------------------------------------------------------------------------------
-- Preferences, messages, audit
-- ---------------------------------------------------------------------------------------------

INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES
    (1, 'showAlergen', '1'),
    (1, 'noOrdersMailing', 'true'),
    (2, 'noEnoughCredit', 'true');

INSERT INTO ic_message_type (messageType, messageTxt) VALUES
    (1, 'Informace'),
    (2, 'Důležité');

INSERT INTO ic_messages (stravnik_id, messageType, message, showFrom, showTill, requiresConfirmation) VALUES
    (NULL, 1, 'Jídelna bude v pátek otevřena jen do 13:00.', DATE_SUB(NOW(), INTERVAL 3 DAY), DATE_ADD(NOW(), INTERVAL 30 DAY), 0),
    (1, 1, 'Pane Nováku, nezapomeňte si dobít kredit na příští měsíc.', DATE_SUB(NOW(), INTERVAL 1 DAY), NULL, 0),
    (NULL, 2, 'Od příštího měsíce se mění ceny obědů. Potvrďte prosím, že jste zprávu četli.', DATE_SUB(NOW(), INTERVAL 2 DAY), NULL, 1);

-- novak's previous login.
INSERT INTO rtr_statistics (stravnik_id, type, date, message) VALUES
    (1, 7, DATE_SUB(NOW(), INTERVAL 2 DAY), '127.0.0.1');
