/*
 * Turns the pattern named in the context into per-CI maps from concrete file paths to tracked file
 * definitions. Pre-resolution records are built first. Each definition's path expression is then
 * evaluated against a proxied context that answers `getAttribute` from the CI's own data. The
 * expression is expanded into file names using the real context. Conflicts on the same path favour
 * content-saving definitions, and a CI whose files exceed the per-CI limit is dropped entirely.
 */
package com.draritra.sw.tracked_file.process;

import com.glide.util.StringUtil;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.kb.CIType;
import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.TrackedFileDefinition;
import com.draritra.sw.log.DiscoLog;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * Resolves all Tracked file Definitions in a DCP to a list of files to fetch according to a pattern.
 */
public class TrackedFileResolver {
  private static DiscoLog fLogger = DiscoLog.getLogger(TrackedFileResolver.class);
  private PreTrackedFileResolutionHandler fPreResolutionHandler = new PreTrackedFileResolutionHandler();

  /**
   * Resolve Tracked File definitions into file paths
   *
   * @param ctx Execution Context containing a list of CIs
   * @return mapping between {@link TrackedFileDefinition} to actual path and between Tracked File CI data
   */
  public TrackedFileResolutionResult resolveTrackedFiles(ExecutionContext ctx) {
    LanguagePattern pattern = getPattern(ctx);
    if (pattern == null) {
      fLogger.debugex("No pattern found for Tracked Files resolution");
      // Callers get null, not an empty result, when the context names no pattern or the pattern is
      // not found.
      return null;
    }
    return resolveTrackedFiles(pattern, ctx);
  }

  private TrackedFileResolutionResult resolveTrackedFiles(LanguagePattern pattern, ExecutionContext ctx) {
    List<PreTrackedFileResolutionRecord> preResolutionRecords = fPreResolutionHandler.getPreResolutionRecords(pattern, ctx);
    return resolveTrackedFiles(preResolutionRecords, ctx);
  }

  /*
   * Perform file resolution and distinguish between standard and context tracked files
   */
  private TrackedFileResolutionResult resolveTrackedFiles(List<PreTrackedFileResolutionRecord> preResolutionRecords, ExecutionContext ctx) {
    TrackedFileResolutionResult result = new TrackedFileResolutionResult();

    for(PreTrackedFileResolutionRecord preResolutionRecord : preResolutionRecords) {
      fLogger.debugex(String.format("About to resolve %s", preResolutionRecord.toString()));

      // The new record shares the pre-record's CI data map.
      TrackedFileResolutionRecord resolutionRecord = new TrackedFileResolutionRecord(preResolutionRecord);
      doResolve(resolutionRecord, preResolutionRecord.getDefinitions(), ctx);

      int maxFilesPerCi = ctx.getFileTrackingInfo().getMaxFilesPerCi();
      // Counts distinct paths after conflict merging. For example, with a limit of 10, a CI
      // resolving to 11 paths contributes no record at all, not its first 10.
      if(resolutionRecord.getFilePath2Definition().size() > maxFilesPerCi) {
        fLogger.debugex(String.format("Number of files for CI exceeds the maximum (%d)", maxFilesPerCi));
        continue;
      }

      fLogger.debugex(String.format("Tracked file resolution: %s", resolutionRecord));
      result.getResolutionRecords().add(resolutionRecord);
    }

    return result;
  }

  /*
   * Resolve the file definitions
   */
  private void doResolve(TrackedFileResolutionRecord resolutionRecord, List<TrackedFileDefinition> definitions, ExecutionContext ctx) {
    String ciType = resolutionRecord.getCiType();
    Map<String, Serializable> ciData = resolutionRecord.getCiData();

    // A fresh proxy per CI, so expressions read that CI's attributes before falling back to the
    // shared context.
    ExecutionContext proxyCtx =  (ExecutionContext) Proxy
        .newProxyInstance(ExecutionContext.class.getClassLoader(), new Class[] { ExecutionContext.class },
            new CiExecutionContextInvocationHandler(ciType, ciData, ctx));

    for (TrackedFileDefinition definition : definitions) {
      String expression;
      try {
        fLogger.debugex(String.format("About to resolve definition %s", definition.getFilePath()));
        // Only expression evaluation sees the CI-scoped proxy. Failures are logged and skip just
        // this definition.
        expression = definition.getFilePathExpression(proxyCtx);
      } catch (Exception ex) {
        fLogger.debugex(String.format("Could not resolve definition %s", definition.getFilePath()), ex);
        continue;
      }
      // A null or empty expression is treated as unresolvable.
      if (StringUtil.nil(expression)) {
        fLogger.debugex(String.format("Could not resolve definition %s, please check its correctness.", definition.getFilePath()));
        continue;
      }
      fLogger.debugex(String.format("Resolved expression: %s", expression));

      List<String> paths;
      try {
        fLogger.debugex(String.format("About to get file names from expression %s", expression));
        // File name expansion uses the unwrapped context, not the proxy.
        paths = definition.getFilesNamesByExpression(expression, ctx);
      } catch (Exception ex) {
        fLogger.debugex(String.format("Could not get file names from expression %s", definition.getFilePath()), ex);
        continue;
      }
      fLogger.debugex(String.format("Resolved file paths: %s", paths));

      // A path produced by several definitions goes through conflict handling once per definition,
      // in list order.
      paths.forEach(path -> addOrReplaceDefinition(path, definition, resolutionRecord));
    }
  }

  /*
   * If definition exists, compare to new definition.
   * Definition with saved content takes precedence
   */
  private void addOrReplaceDefinition(String filePath, TrackedFileDefinition definition, TrackedFileResolutionRecord resolvedTrackedFile) {
    TrackedFileDefinition prevDefinition = resolvedTrackedFile.getDefinition(filePath);
    if (prevDefinition != null ) {
      // The earlier definition is kept unless only the new one saves content. For example, earlier
      // no-save plus new save replaces it, while earlier save plus new save keeps the earlier one.
      if (prevDefinition.isSaveContent() || !definition.isSaveContent()) {
        fLogger.debugex(String.format("Another definition found for path %s: %s, ignoring the following definition: %s", filePath, prevDefinition, definition));
        return;
      } else {
        fLogger.debugex(String.format("Another definition found for path %s: %s, replacing with the following definition: %s" + " , as file content will be saved", filePath, prevDefinition, definition));
      }
    }

    resolvedTrackedFile.setDefinition(filePath, definition);
  }

  private LanguagePattern getPattern(ExecutionContext ctx) {
    // Cast to `String`, so a non-string "pattern" attribute throws `ClassCastException`.
    String patternName = (String) ctx.getAttribute("pattern");
    if (StringUtil.nil(patternName)) {
      return null;
    }
    return ctx.getKnowledgeBase().findPattern(patternName);
  }

  /*
   * An invocation handler for the execution context "wrapping" execution data
   */
  private static class CiExecutionContextInvocationHandler implements InvocationHandler {

    private ExecutionContext fExecutionContext;
    private Map<String, Serializable> fCiData;
    private String fCiType;

    public CiExecutionContextInvocationHandler(String ciType, Map<String, Serializable> ciData, ExecutionContext executionContext) {
      this.fExecutionContext = executionContext;
      this.fCiData = ciData;
      this.fCiType = ciType;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    //if method is getAttribute, look for the provided attribute in CI data.
      if (args != null) {
        // Reads the first argument for any call with arguments, but uses it only when the method
        // is `getAttribute`.
        String attributeName = String.valueOf(args[0]);
        if ("getAttribute".equals(method.getName())) {
          // A key present with a null value still returns null from the CI data and never reaches
          // the context.
          if (fCiData.containsKey(attributeName)) {
            return fCiData.get(attributeName);
          } else {  //An attribute of the CI type without a value in the CI data resolves to null instead of being looked up in the context
            CIType ciTypeObj = fExecutionContext.getKnowledgeBase().findCIType(fCiType);
            if (ciTypeObj != null && ciTypeObj.findAttribute(attributeName) != null) {
              return null;
            }
          }
        }
      }

      // All other calls, and attributes unknown to both the CI data and the CI type, go to the
      // real context.
      return method.invoke(fExecutionContext, args);
    }
  }

}
