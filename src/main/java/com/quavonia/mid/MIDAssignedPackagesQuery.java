/*
 * Asks the primary instance which MID packages this server should have and turns the reply into a
 * map from each package to its download URLs. query sends the MID id, OS, JRE version and the
 * installed package filenames in one SOAP request. It then checks the reply for a transport error,
 * a missing result element or an error element before handing the result to parsePackages. Each
 * midPackage element's url children are collected, and the first URL is parsed into the package
 * key.
 */
package com.quavonia.mid;

import com.glide.util.InstanceSOAPClient;
import com.glide.util.XMLUtil;
import com.quavonia.mid.services.Instances;
import com.draritra.mid.dist.pack.DistPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Functionality for query packages assigned to this MID.
 */
public final class MIDAssignedPackagesQuery {

    private static final String MID_ASSIGNED_PACKAGES_DO = "MIDAssignedPackages.do";
    private static final String PARAM_JRE_VERSION = "jre_version";
    private static final String PARAM_MID_ID = "mid_id";
    private static final String PARAM_OS = "os";
    private static final String PARAM_INSTALLED_PACKAGES = "installed_packages";
    private static final String COMMA = ",";

    private static final String XPATH_PACKAGE_URL = "url";

    /**
     * Direct form: an http or https URL whose last path segment is taken as the filename.
     */
    private static final Pattern FILENAME_PATTERN_DIRECT_DOWNLOAD = Pattern.compile("^https?\\:\\/\\/.*\\/(.*)$");
    /**
     * Indirect form: the segment after the last slash and before a sysparm query string is taken
     * as the filename.
     */
    private static final Pattern FILENAME_PATTERN_INDIRECT_DOWNLOAD = Pattern.compile("\\/.*\\/(.*)\\?sysparm.*");


    public Map<DistPackage, String[]> query(String midId, String os, String jreVersion, List<DistPackage> installedPackages) {

        InstanceSOAPClient soapClient = new InstanceSOAPClient(Instances.get().getPrimaryInstance(),
                MID_ASSIGNED_PACKAGES_DO, false);

        StringBuilder installedPackagesCsv = new StringBuilder();
        int n = installedPackages.size();
        // Filenames are joined with COMMA between them and none after the last; an empty list
        // sends an empty value.
        for (int i = 0; i < n; i++) {
            installedPackagesCsv.append(installedPackages.get(i).getFilename());
            if (i + 1 < n) {
                installedPackagesCsv.append(COMMA);
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put(PARAM_MID_ID, midId);
        params.put(PARAM_OS, os);
        params.put(PARAM_JRE_VERSION, jreVersion);
        params.put(PARAM_INSTALLED_PACKAGES, installedPackagesCsv.toString());

        Document response = soapClient.request(params);

        // A transport error, a missing document, a missing result element and an error element in
        // the result all surface as IllegalStateException.
        if (soapClient.isError()) {
            throw new IllegalStateException(soapClient.getErrorMsg());
        }
        if (response == null) {
            throw new IllegalStateException("No document returned from MIDAssignedPackages query");
        }

        // item(0) yields null when no result element exists, which the next check catches.
        Element resultXml = (Element) response.getDocumentElement().getElementsByTagName("result").item(0);
        if (resultXml == null) {
            throw new IllegalStateException("No document result returned from MIDAssignedPackages query");
        }

        Element errorXml = (Element) resultXml.getElementsByTagName("error").item(0);
        if (errorXml != null) {
            String error = errorXml.getTextContent().trim();
            throw new IllegalStateException(error);
        }

        return parsePackages(resultXml);
    }

    private Map<DistPackage, String[]> parsePackages(Element resultXml) {

        NodeList packagesNodes = resultXml.getElementsByTagName("midPackage");
        Map<DistPackage, String[]> packages = new HashMap<>(packagesNodes.getLength());
        int n = packagesNodes.getLength();
        for (int i = 0; i < n; i++) {

            Element packagesNode = (Element) packagesNodes.item(i);

            String[] urls = parsePackageUrls(packagesNode);
            // Only the first URL names the package; an element with no URLs makes this index
            // throw. A later element whose package equals an earlier key replaces that entry.
            DistPackage pack = parsePackageFilename(urls[0]);

            packages.put(pack, urls);
        }

        return packages;
    }

    private DistPackage parsePackageFilename(String packageUrl) {
        // The indirect pattern is tried first, since the direct pattern would keep the query
        // string as part of the filename.
        Matcher matcher = FILENAME_PATTERN_INDIRECT_DOWNLOAD.matcher(packageUrl);
        if (!matcher.find()) {
            matcher = FILENAME_PATTERN_DIRECT_DOWNLOAD.matcher(packageUrl);
            if (!matcher.find()) {
                // A URL matching neither form is rejected.
                throw new IllegalArgumentException("Not a valid package URL `" + packageUrl + "`.");
            }
        }

        String filename = matcher.group(1);

        return DistPackage.parseFilename(filename);
    }

    private String[] parsePackageUrls(Element packagesNode) {

        // Only url elements selected relative to this package element are read, in document order.
        NodeList urlNodes = XMLUtil.selectNodes(packagesNode, XPATH_PACKAGE_URL);
        List<String> urls = new ArrayList<>(urlNodes.getLength());
        int n = urlNodes.getLength();
        for (int i = 0; i < n; i++) {
            String url = urlNodes.item(i).getTextContent();
            urls.add(url);
        }

        return urls.toArray(new String[0]);
    }
}
