/*
 * Checks the XPath and DOM helper functions on a small VAST document. Attributes are trimmed, and
 * blank ones are read as null. Integer attributes fall back to a given default. Child texts are
 * trimmed, read from CDATA and from comments, and can be collected across several tag names.
 */
package io.privonor.wave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.w3c.dom.Node
import javax.xml.parsers.DocumentBuilderFactory

class XmlNodesTest {
    /**
     * The document is parsed in the field initializer, and JUnit makes a fresh instance for each
     * test, so each test gets its own tree.
     */
    private val root: Node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse("""
            <VAST version=" 4.1 ">
              <Ad id="a1" sequence="2" blank="  " bad="x">
                <Title>
                  <!-- the title -->
                </Title>
                <Impression>  https://example.test/impression  </Impression>
                <Impression><![CDATA[https://example.test/second]]></Impression>
                <Error>https://example.test/error</Error>
              </Ad>
            </VAST>
        """.trimIndent().byteInputStream()).documentElement

    @Test
    fun attributesAreTrimmedAndBlankIsNull() {
        val ad = root.selectFirstNode("/VAST/Ad")!!
        assertEquals("4.1", root.getAttribute("version"))
        assertNull(ad.getAttribute("blank"))
        assertNull(ad.getAttribute("missing"))
        assertEquals(2, ad.getIntAttribute("sequence", 0))
        // A non-numeric value and a missing attribute both return the given default.
        assertEquals(7, ad.getIntAttribute("bad", 7))
        assertEquals(7, ad.getIntAttribute("missing", 7))
    }

    @Test
    fun textsAndChildrenByTag() {
        val ad = root.selectNodes("//Ad").single()
        // Only the first of the two Impression children is read, with its surrounding spaces
        // trimmed.
        assertEquals("https://example.test/impression", ad.getChildText("Impression"))
        // Title holds only a comment, yet getText still yields that comment's trimmed text.
        assertEquals("the title", ad.getChildByTag("Title")!!.getText())
        assertNull(ad.getChildText("Missing"))
        assertEquals(
            listOf("https://example.test/impression", "https://example.test/second", "https://example.test/error"),
            ad.getChildTextsByTags("Impression", "Error")
        )
        assertEquals(2, root.selectNodes("//Impression").size)
        assertEquals(emptyList<Node>(), root.selectNodes("//Creative"))
    }
}
