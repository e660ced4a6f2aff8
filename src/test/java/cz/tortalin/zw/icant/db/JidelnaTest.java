/*
 * Checks the placeholder values that Jidelna reports for missing fields, its toString and HTML
 * rendering, and that its own toJson output matches what Jackson writes from its getters.
 */
package cz.tortalin.zw.icant.db;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class JidelnaTest {

    private static final String N = "nezadáno";

    @Test
    void placeholdersAndHtml() {
        Jidelna j = new Jidelna(null, "", "Praha");
        // Null and empty name and street both come back as N. The city passes through. Fields the
        // constructor never takes also read as N, except DIČ, which has its own fixed text.
        assertThat(List.of(j.getNazev(), j.getUlice(), j.getMesto(), j.getPsc(), j.getIco(), j.getMail(),
                j.getTelefone(), j.getDic())).containsExactly(N, N, "Praha", N, N, N, N, "Není plátce DPH");
        assertThat(j.getPracovnik()).isNull();
        // toString shows null for the name even though getNazev gives N.
        assertThat(j.toString()).isEqualTo("{mesto: Praha, nazev: null}");
        assertThat(j.getHtmlString()).isEqualTo(N + "<br/>" + N + "<br/>" + N + "&nbsp;Praha<br/>IČ: &nbsp;" + N
                + "<br/>DIČ: &nbsp;Není plátce DPH<br/>e-mail: " + N + "<br/>telefon: &nbsp;" + N + "<br/>");

        // A single space is not replaced by the placeholder, so blank-but-nonempty values are kept
        // as given.
        j.setNazev(" ");
        j.setDic("CZ123");
        assertThat(j.getNazev()).isEqualTo(" ");
        assertThat(j.getDic()).isEqualTo("CZ123");
    }

    @Test
    void jsonOwnAndThroughJackson() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Jidelna j = new Jidelna("Jídelna \"U nás\"", "Hlavní 1", "Brno");
        JsonNode own = mapper.readTree(j.toJson());
        assertThat(own.get("name").asText()).isEqualTo("Jídelna \"U nás\"");
        assertThat(own.get("city").asText()).isEqualTo("Brno");
        assertThat(own.get("postCode").asText()).isEqualTo(N);
        assertThat(own.get("dic").asText()).isEqualTo("Není plátce DPH");
        // With neither account number nor bank code set, bankAccount joins the two nulls with a
        // slash.
        assertThat(own.get("bankAccount").asText()).isEqualTo("null/null");
        assertThat(own.size()).isEqualTo(9);

        j.setCisloUctu("123456789");
        j.setKodBanky("0100");
        JsonNode written = mapper.readTree(mapper.writeValueAsString(j));
        assertThat(written.isObject()).isTrue();
        assertThat(written.get("bankAccount").asText()).isEqualTo("123456789/0100");
        // Jackson serialising the bean must give the same tree as toJson, so the two outputs have
        // to change together.
        assertThat(written).isEqualTo(mapper.readTree(j.toJson()));
    }
}
