/*
 * Extension helpers over W3C DOM nodes that read trimmed attribute and text values, turn a
 * NodeList into a Kotlin List, and run XPath queries. All queries go through one XPath instance,
 * created lazily on first use and shared by every call. Blank values are treated as absent, so
 * callers get either a non-blank trimmed string or null.
 */
package io.privonor.wave

import org.w3c.dom.CharacterData
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

private val xPathLazy = lazy { XPathFactory.newInstance().newXPath() }
private val xPath: XPath by xPathLazy

/**
 * Returns null when the node has no attribute map, the attribute is missing, or its trimmed value
 * is blank.
 */
internal fun Node.getAttribute(name: String): String? =
    attributes?.getNamedItem(name)?.nodeValue?.trim()
        .takeUnless { it.isNullOrBlank() }

/**
 * Takes the first non-blank CharacterData child, which in DOM covers text, CDATA and comment
 * nodes. Element children are not searched.
 */
internal fun Node.getText(): String? =
    childNodes.toNodeList().firstOrNull { it is CharacterData && !it.nodeValue.isNullOrBlank() }?.nodeValue?.trim()

internal fun NodeList.toNodeList(): List<Node> =
    if (length <= 0) {
        emptyList()
    } else {
        (0 until length).map { item(it) }
    }

internal fun Node.selectFirstNode(expression: String): Node? = selectNodes(expression).firstOrNull()

/**
 * A result that is not a NodeList yields an empty list. An invalid expression makes evaluate throw
 * XPathExpressionException.
 */
internal fun Node.selectNodes(expression: String): List<Node> =
    (xPath.evaluate(expression, this, XPathConstants.NODESET) as? NodeList)?.toNodeList() ?: emptyList()

/**
 * Falls back to the default for a missing or blank attribute and for a value that does not parse,
 * so "12px" gives the default.
 */
internal fun Node.getIntAttribute(name: String, default: Int): Int =
    getAttribute(name)?.toIntOrNull() ?: default

internal fun Node.getChildByTag(tag: String): Node? = this.childNodes.toNodeList().firstOrNull { it.nodeName == tag }

/**
 * A matching child with no text is skipped and the search moves on to the next child with that
 * tag.
 */
internal fun Node.getChildText(tag: String): String? = this.childNodes.toNodeList().firstNotNullOfOrNull { child ->
    if (child.nodeName == tag) child.getText() else null
}

/**
 * Results follow document order, not the order of the tags argument. Matching children with no
 * text are dropped.
 */
internal fun Node.getChildTextsByTags(vararg tags: String): List<String> =
    this.childNodes.toNodeList()
        .filter { tags.contains(it.nodeName) }
        .mapNotNull { it.getText() }
