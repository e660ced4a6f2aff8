-- GetKonto(stravnik_id, useDonation): the member's credit, i.e. the sum of the member's payments
-- (tplatby.Castka) minus the price of the member's valid orders (tobjednavky with Platne >= 0),
-- each order counted as kusu * (cena - dotace when useDonation, else cena).
-- Run after schema.sql (which drops the function first).  One statement with a single-expression
-- body and no inner ';', so both the mariadb client and Spring's ScriptUtils can run this file.
-- Columns are qualified with table aliases: inside a routine an unqualified stravnik_id would be
-- the parameter.
CREATE FUNCTION GetKonto(stravnik_id INT, useDonation BOOLEAN) RETURNS DECIMAL(10,2)
    READS SQL DATA
    RETURN (SELECT
        IFNULL((SELECT SUM(p.Castka) FROM tplatby p WHERE p.Stravnik_Id = stravnik_id), 0)
      - IFNULL((SELECT SUM(o.kusu * (o.cena - IF(useDonation, o.dotace, 0)))
                  FROM tobjednavky o
                 WHERE o.Stravnik_Id = stravnik_id AND o.Platne >= 0), 0));
