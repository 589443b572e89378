/*
 * Parses dot-separated CIM query paths into a tree and runs them over WBEM, returning one XML
 * document. Each query becomes a chain of token nodes under a shared root: the first token is a
 * direct child of the root, and every later token is the single child of the one before. Running a
 * chain feeds each node's instances into the queries built for the next node, so only the result
 * of the deepest node reached is kept for that query. WBEM requests are throttled per host IP by
 * semaphores shared across all instances, and can be spaced by a request interval.
 */
package com.quavonia.mid.probe.cim;

import com.glide.util.XMLUtil;
import com.quavonia.mid.probe.cim.result.CimQueryResult;
import com.quavonia.mid.probe.cim.token.InstanceTokenNode;
import com.quavonia.mid.probe.cim.token.MethodTokenNode;
import com.quavonia.mid.probe.cim.token.instance.PropertyToken;
import com.quavonia.mid.probe.cim.wbem.WbemConnectionParameters;
import com.quavonia.mid.probe.cim.wbem.WbemQuery;
import com.quavonia.mid.probe.cim.wbem.WbemQueryErrorException;
import com.quavonia.mid.probe.cim.wbem.WbemQueryException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CimQuery {

	/**
	 * Root tag of the document built by query().
	 */
	public static final String XML_CIMQUERYSET = "cimqueryset";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_PLURAL = "plural";
	public static final String ATTRIBUTE_VALUE_FALSE = "false";
	public static final String ATTRIBUTE_VALUE_TRUE = "true";
	public static final String ATTRIBUTE_VALUE_XML = "xml";
	public static final String ATTRIBUTE_VALUE_STRING = "string";

	/**
	 * Regex that splits a fully qualified CIM query path into its individual elements.
	 */
	private static final String TOKEN_REGEX = "\\.";

	/**
	 * The character that delimits the elements of a fully qualified query path.
	 */
	private static final char DOT = '.';

	/**
	 * One semaphore per IP address, shared by every CimQuery in the process and guarded by
	 * synchronizing on the map itself. Entries are created on first use and dropped once idle.
	 */
	private static final Map<String, Semaphore> fHostConnectionSemaphores = new HashMap<String, Semaphore>();

	private static final InstanceTokenNode.Parser INSTANCE_PARSER = new InstanceTokenNode.Parser();

	/**
	 * findNodeParser returns the first parser that matches, so a token that both parsers accept
	 * becomes an instance token.
	 */
	private static final List<TokenNodeParser> PRIMARY_PARSERS;
	static {
		PRIMARY_PARSERS = new ArrayList<TokenNodeParser>();

		// Order matters; we want the Instance Token Parser checked for first.
		PRIMARY_PARSERS.add(INSTANCE_PARSER);
		PRIMARY_PARSERS.add(new MethodTokenNode.Parser());
	}

	/**
	 * Parser for a token representing an instance property.
	 */
	private static final PropertyToken.Parser PROPERTY_PARSER = new PropertyToken.Parser();

	/**
	 * WBEM connection parameters for all queries.
	 */
	private WbemConnectionParameters fConnectionParameters;

	/**
	 * CIM Query tree structure. Each node is of type {@link DefaultMutableTreeNode} whose user object is a
	 * {@link TokenNode}. CimQuery tree is actually a list of lists, where head of each list is a child of root node.
	 */
	private DefaultMutableTreeNode fQueryTreeTop;

	/**
	 * Creates a CIM query set.
	 * 
	 * @param connectionParameters
	 *            A set of connection parameters. The <code>namespace</code> parameter may be <code>null</code>.
	 * @param queries
	 *            An array of CIM queries.
	 * @throws CimQueryException
	 *             If any errors are encountered while parsing the query set.
	 * @throws NullPointerException
	 *             If <code>queries</code> is <code>null</code>.
	 */
	public CimQuery(WbemConnectionParameters connectionParameters, String[] queries) throws CimQueryException {

		// Queries are parsed in array order, each adding its own chain under the root, and the
		// first parse error aborts construction.
		fQueryTreeTop = new DefaultMutableTreeNode();

		fConnectionParameters = connectionParameters;

		for (int i = 0; i < queries.length; i++)
			parseQuery(queries[i]);
	}

	/**
	 * Creates a CIM query set from a single query.
	 */
	public CimQuery(WbemConnectionParameters connectionParameters, String query) throws CimQueryException {
		fQueryTreeTop = new DefaultMutableTreeNode();
		fConnectionParameters = connectionParameters;
		parseQuery(query);
	}

	/**
	 * Locate an node parser that matches the non-empty specified token.
	 * 
	 * @param token
	 *            A non-empty token.
	 * @return A node parser or <code>null</code>.
	 */
	private TokenNodeParser findNodeParser(String token) {
		for (TokenNodeParser parser : PRIMARY_PARSERS)
			if (parser.matches(token))
				return parser;

		return null;
	}

	/**
	 * Parse a dot-separated CIM query into a chain of token nodes below the tree root.
	 */
	private void parseQuery(String query) throws CimQueryException {

		DefaultMutableTreeNode node = fQueryTreeTop;
		String[] tokens = query.split(TOKEN_REGEX);
		StringBuilder tokenBuffer = new StringBuilder();
		int tokenIndex = 0;

		// Tokens are split on every dot, then rejoined while no parser accepts the text, so a
		// token whose own text holds dots survives. If X matches nothing, the buffer becomes X.
		// and the next piece is tried as X.Y. tokenIndex counts only accepted tokens, so it equals
		// the node's depth in its chain.
		for (int i = 0; i < tokens.length; i++) {
			tokenBuffer.append(tokens[i]);
			String queryToken = tokenBuffer.toString();

			// Attempt to find a parser for the current query token. If we fail
			// to a find a parser, then the query token may be incomplete.
			TokenNodeParser parser = findNodeParser(queryToken);
			// The dot removed by split is put back, so the rejoined token matches the original
			// text.
			if (parser == null) // may be incomplete
				tokenBuffer.append(DOT);
			else {
				TokenNode token = parser.parse(queryToken, tokenIndex);

				// HACK: Associate the query string with the token. This makes
				// exceptions and log messages provide much more specific
				// feedback to the user.
				token.setQuery(query);

				// If the last remaining token looks like a property name, attach
				// it as a property decorator to the first decorator of this token.
				if (i + 2 == tokens.length && PROPERTY_PARSER.matches(tokens[i + 1])) {
					// Reached only when exactly one piece remains and it looks like a property
					// name. That piece becomes a decorator of the token's first decorator, and i
					// is advanced past it so it is not parsed again; e.g. in A.B, where B is a
					// property, B decorates A instead of forming a node.
					Token instanceRoot = (Token) token.getDecorators()
							.get(0);
					instanceRoot.addDecorator(PROPERTY_PARSER.parse(tokens[++i]));
				}

				// Validation runs after the property is attached, so it checks the token together
				// with its property.
				token.validate();
				// Each accepted token hangs under the previous one, which keeps every node below
				// the root to at most one child, as the recursive query assumes.
				node = createNode(node, token);
				tokenBuffer = new StringBuilder();
				tokenIndex++;
			}
		}

		// If we have anything left on the buffer, throw an error. This could
		// be a partial query or a typo, but either way the probe can't execute
		// it. Fail fast.
		if (tokenBuffer != null && tokenBuffer.length() > 0)
			throw new CimQueryException(query, tokenBuffer.toString(), "Syntax error: Invalid token.");
	}

	/**
	 * Create a new node and add it as a leaf of the parent node. Return the value of the new node.
	 */
	private DefaultMutableTreeNode createNode(DefaultMutableTreeNode parentNode, TokenNode token) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(token);
		parentNode.add(node);
		return node;
	}

	/**
	 * Execute the constructed query tree.
	 * 
	 * @return An XML <code>Document</code> whose root tag is <code>cimqueryset</code> that contains all the data
	 *         retrieved by this instance objects query set.
	 * @throws CimQueryException
	 *             If an error occurs while executing the query.
	 */
	public Document query() throws CimQueryException {

		// Each root child is one parsed query, run with no parent result. Instance counts are
		// summed across all queries and the first warning is kept. Only when every query found
		// nothing and some query gave a warning does it throw, so an empty run without warnings
		// returns a bare cimqueryset document.
		List<CimQueryResult> resultList = new ArrayList<CimQueryResult>();
		Enumeration children = fQueryTreeTop.children();
		int numObjects = 0;
		String firstWarning = null;

		while (children.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();

			CimQueryResult result = query(node, null);
			numObjects += result.getInstances()
					.size();

			if (firstWarning == null) {
				String warning = result.getWarning();
				if (warning != null)
					firstWarning = warning;
			}

			resultList.add(result);
		}

		// If there are no results, throw an exception so the user knows what's
		// wrong.
		if (numObjects == 0 && firstWarning != null)
			throw new CimQueryException(firstWarning);

		// Results are appended in query order under the cimqueryset root.
		Document resultDoc = XMLUtil.newDocument(XML_CIMQUERYSET);
		for (CimQueryResult result : resultList)
			result.toXml(resultDoc.getDocumentElement());

		return resultDoc;
	}

	/**
	 * Recursive helper function for {@link #query()}.
	 * 
	 * @param treeNode
	 *            A {@link DefaultMutableTreeNode} whose <code>getUserObject()</code> returns a {@link TokenNode}.
	 * @param parentResult
	 *            A {@link CimQueryResult} from a previous execution of the parent node or <code>null</code> if the
	 *            current recursive call is processing a top-level query token.
	 * @return A set of all instances that correspond to the token combination represented by <code>treeNode</code>.
	 *         This set only includes results from parents that were included in <code>parentResult</code>.
	 * @throws CimQueryException
	 *             If an error occurs while executing the query.
	 */
	private CimQueryResult query(DefaultMutableTreeNode treeNode, CimQueryResult parentResult) throws CimQueryException {

		// Builds all WBEM requests for this node from the parent's instances, runs them one by one
		// and merges their results.
		TokenNode node = (TokenNode) treeNode.getUserObject();
		CimQueryResult aggregatedResults = new CimQueryResult(node.getQuery());
		List<WbemQuery> wbemQueryList = createWbemQueries(node, parentResult);
		int requestInterval = fConnectionParameters.getRequestInterval();
		int n = wbemQueryList.size();

		for (int i = 0; i < n; i++) {
			WbemQuery query = wbemQueryList.get(i);

			// requestInterval is in milliseconds, since it is passed to Thread.sleep, and an
			// interrupt only cuts the pause short.
			if (requestInterval > 0)
				try {
					Thread.sleep(requestInterval);
				} catch (InterruptedException e) {
					// Externally interrupted. Continue.
				}

			// acquire is inside the try, so the release in finally always pairs with it; both are
			// no-ops when no limit is set.
			try {
				acquireConnectionSemaphore();
				Element response = query.query(fConnectionParameters);
				CimQueryResult result = node.getResult(response);
				aggregatedResults.merge(result);
			} catch (WbemQueryErrorException e) {
				// An error reply is merged as an error result, and the remaining requests still
				// run.
				aggregatedResults.merge(new CimQueryResult(node.getQuery(), node.getName(), e));
			} catch (WbemQueryException e) {
				// Authentication failures are merged like error replies. Any other WBEM failure
				// aborts the whole query, and the remaining requests are not sent.
				if (!e.getMessage()
						.contains("Authentication failed."))
					throw new CimQueryException(node.getQuery(), node.getName(), e);
				aggregatedResults.merge(new CimQueryResult(node.getQuery(), node.getName(), e));
			} finally {
				releaseConnectionSemaphore();
			}
		}

		// Recursion stops at the chain's last node, or when nothing was found, since the next
		// token would have no instances to build queries from. The returned result is from the
		// node where it stopped.
		if (treeNode.getChildCount() == 0)
			return aggregatedResults;

		if (aggregatedResults.getInstances()
				.isEmpty())
			return aggregatedResults;

		assert treeNode.getChildCount() == 1;

		// The aggregated instances become the parent result, so for A.B each A instance found
		// drives B's queries.
		DefaultMutableTreeNode childTreeNode = (DefaultMutableTreeNode) treeNode.getFirstChild();
		return query(childTreeNode, aggregatedResults);
	}

	/**
	 * Create all the {@link WbemQuery} objects that will be used to execute <code>node</code>'s query.
	 * 
	 * @param node
	 *            A {@link TokenNode} representing the current query token.
	 * @param parentResult
	 *            The {@link CimQueryResult} returned by the previous execution of the query token prefixing
	 *            <code>node</code>, or <code>null</code> if <code>node</code> represents the first query token in a
	 *            query path, with no prefixing tokens.
	 * @return A {@link List} of all {@link WbemQuery} objects necessary to execute <code>node</code>'s query.
	 * @throws CimQueryException
	 *             If an error occurs while creating a WBEM query.
	 */
	private List<WbemQuery> createWbemQueries(TokenNode node, CimQueryResult parentResult) throws CimQueryException {
		// Queries that name no namespace inherit the connection's namespace. Runtime failures
		// while building are wrapped together with the node for context.
		try {
			List<WbemQuery> wbemQueries = node.buildWbemQueries(parentResult);
			for (WbemQuery wbemQuery : wbemQueries)
				if (wbemQuery.getNamespace() == null)
					wbemQuery.setNamespace(fConnectionParameters.getNamespace());
			return wbemQueries;
		} catch (RuntimeException e) {
			throw new CimQueryException(node, "Unable to create WBEM query.", e);
		}
	}

	/**
	 * Obtain a semaphore for the current WBEM host connection from the connection semaphores map. The acceptable
	 * concurrency is set by the {@link WbemConnectionParameters#getHostConnectionLimit()} method on
	 * {@link #fConnectionParameters}. The number of permits (the number of threads that haven't released the semaphore)
	 * must not exceed this number.
	 */
	private void acquireConnectionSemaphore() {
		// A limit of zero or less disables throttling, and release makes the same check so the two
		// stay paired.
		int hostConnectionLimit = fConnectionParameters.getHostConnectionLimit();

		if (hostConnectionLimit <= 0)
			return;

		String ip = fConnectionParameters.getIpAddress();
		Semaphore semaphore;

		boolean acquired = false;

		// Lookup and lazy creation happen under the map lock, but the blocking acquire happens
		// after leaving it, so a waiting thread does not stop others from releasing or from using
		// other hosts. The permit count is set by whichever call creates the semaphore.
		while (!acquired) {
			synchronized (fHostConnectionSemaphores) {
				Semaphore sem = fHostConnectionSemaphores.get(ip);
				if (sem == null) {
					sem = new Semaphore(hostConnectionLimit);
					semaphore = sem;
					fHostConnectionSemaphores.put(ip, sem);
				} else
					semaphore = sem;
			}

			// Interrupts are absorbed and the acquire is retried, so this returns only while holding a
			// permit. A permit on a semaphore that was dropped from the map meanwhile is given back
			// and the lookup is repeated.
			try {
				semaphore.acquire();
				synchronized (fHostConnectionSemaphores) {
					acquired = fHostConnectionSemaphores.get(ip) == semaphore;
				}
				if (!acquired)
					semaphore.release();
			} catch (InterruptedException e) {
				// Externally interrupted. Continue.
			}
		}
	}

	/**
	 * Release the semaphore obtained through {@link #acquireConnectionSemaphore()}
	 */
	private void releaseConnectionSemaphore() {

		int hostConnectionLimit = fConnectionParameters.getHostConnectionLimit();

		if (hostConnectionLimit <= 0)
			return;

		String ip = fConnectionParameters.getIpAddress();
		// Once no thread waits and all permits are back, the entry is removed. With limit 2, the
		// first of two releases leaves 1 permit and keeps the entry; the second brings it to 2 and
		// removes it, and the next acquire makes a fresh one.
		synchronized (fHostConnectionSemaphores) {
			Semaphore semaphore = fHostConnectionSemaphores.get(ip);
			if (semaphore == null)
				return;

			semaphore.release();
			if (!semaphore.hasQueuedThreads() && semaphore.availablePermits() == hostConnectionLimit)
				fHostConnectionSemaphores.remove(ip);
		}
	}
}
