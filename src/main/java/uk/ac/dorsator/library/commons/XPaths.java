package uk.ac.dorsator.library.commons;

import com.google.common.base.Preconditions;

import java.util.Iterator;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPaths {

    /**
     * Created once at class load and shared by every compile() call.
     */
    private static final XPath XPATH = XPathFactory.newInstance().newXPath();

    /**
     * Compiles the given xpath.
     * @param xpath
     *          The xpath expression as a string..
     */
    public static XPathExpression compile(String xpath) {
        // An invalid expression fails here as an unchecked exception, not at evaluation time.
        try {
            return XPATH.compile(xpath);
        } catch (XPathExpressionException e) {
            // some systemic error
            throw new RuntimeException("Error compiling xpath.", e);
        }
    }

    /**
     * Evaluates the given xpath from an expression, applying it to the given node and returns the
     * value as a string.
     * @param xpath
     *        Pre-compiled xpath expression.
     * @param node
     *        Node to evaluate the xpath from.
     * @return
     *        String representation of the xpath-resolved node.
     */
    public static String evalString(XPathExpression xpath, Node node)
            throws XPathExpressionException
    {
        // String conversion applies: a nodeset yields the text of its first node in document
        // order, or "" when empty.
        return xpath.evaluate(node);
    }

    /**
     * Evaluates the given xpath expression and returns the value as a nodeList. The expression
     * stream should return a nodeset.
     * @param xpath
     *        The xpath expression.
     * @param node
     *        Node to evaluate the nodeList stream from.
     * @return
     *        NodeList of all nodes within the defined nodeset.
     */
    public static NodeList evalNodeList(XPathExpression xpath, Node node)
            throws XPathExpressionException
    {
        // An expression whose result is not a nodeset throws XPathExpressionException. An empty
        // nodeset gives an empty list.
        return (NodeList) xpath.evaluate(node, XPathConstants.NODESET);
    }

    /**
     * Evaluates the given xpath and returns the value as a boolean.
     * @param xpath
     *        Pre-compiled xpath
     * @param node
     *        Node to evaluate boolean from.
     * @return
     *        Boolean value representing the result.
     */
    public static boolean evalBool(XPathExpression xpath, Node node)
            throws XPathExpressionException
    {
        // Boolean conversion applies: any non-empty nodeset is true, even a node whose text is
        // "false".
        return (Boolean) xpath.evaluate(node, XPathConstants.BOOLEAN);
    }

    /**
     * Provides (uncached) iterable access to the node list. Good for an for-each.
     *
     * @param nodeList
     *        The node list to iterate through.
     * @return NodeList iterator.
     */
    public static Iterable<Node> iterate(final NodeList nodeList) {
        Preconditions.checkNotNull(nodeList, "nodeList cannot be null");
        // Each iterator() starts afresh at index 0, so the result can be looped more than once.
        return new Iterable<Node>() {

            @Override
            public Iterator<Node> iterator() {
                return new NodeListIterator(nodeList);
            }
        };
    }

    private static final class NodeListIterator implements Iterator<Node>
    {
        private final NodeList mNodeList;
        private int mIndex;

        public NodeListIterator(NodeList nodeList) {
            mNodeList = Preconditions.checkNotNull(nodeList);
            mIndex = 0;
        }

        @Override
        public boolean hasNext() {
            // Length is reread on every call, so a live NodeList that changes shows the change.
            return mIndex < mNodeList.getLength();
        }

        @Override
        public Node next() {
            // Past the end, item() returns null rather than throwing NoSuchElementException.
            return mNodeList.item(mIndex++);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
