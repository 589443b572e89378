/*
 * Lists a remote directory over SFTP and returns it as nested JSON. executeRawCommand runs init to
 * read the path, the recursion flag, the include and exclude wildcard lists and the result limit.
 * An executor then builds a synthetic root node, walks the directory with listDir into a
 * FileTreeNode tree, and serializes that tree with getJsonString. The tree root and the running
 * result count live in fields that executeCommand resets on each run. The wildcard patterns are
 * turned into regex strings once, and listDir tests every entry against them.
 */
package com.quavonia.mid.pipeline.command;

import com.quavonia.mid.services.Config;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.pipeline.command.SFTPListDirectoryCommand;
import com.draritra.ssh.api.SFTPClient;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SFTPListDirectoryCommandImpl extends SFTPListDirectoryCommand
{
	private String fPath;
	private boolean fRecursive;
	private FileTreeNode fRoot;
	private int fMaxResultSize;
	private int fCurrentResultSize;
    private String[] fInclude;
    private String[] fExclude;
    private String[] fIncludeRegex;
    private String[] fExcludeRegex;
    
	public SFTPListDirectoryCommandImpl(){

	}	

    private void init() throws InvalidCommandException, AutomationIOException
    {
        fPath = fParameters.get("path");
        fParameters.put("connection.type", "sftp");
        fRecursive = fParameters.getBooleanParameter("list_dir_recursively", false);
        // Patterns are separated by semicolons and the spaces around them are dropped, so "*.log ;
        // tmp?" becomes "*.log" and "tmp?".
        fExclude = fParameters.getParameter("exclude_files", "").split("\\s*;\\s*");
        // The default of "*" makes every name match when no include list is given.
        fInclude = fParameters.getParameter("include_files", "*").split("\\s*;\\s*");
        fIncludeRegex = new String[fInclude.length];
        fExcludeRegex = new String[fExclude.length];
        for (int i = 0; i < fInclude.length; ++i){
        	fIncludeRegex[i] = wildcardToRegex(fInclude[i]);
        }
        for (int i = 0; i < fExclude.length; ++i) {
        	fExcludeRegex[i] = wildcardToRegex(fExclude[i]);
        }
        // The limit counts tree nodes, the root included; it defaults to 10000.
        fMaxResultSize = Config.get().getIntProperty(MIDConfigParameter.SFTP_LS_MAX_RESULT, 10000);
    }

    public String executeRawCommand() throws AutomationIOException, CommandException, AutomationAuthenticationException, UnknownException
    {
        // init must run first. It fills fPath and the pattern arrays that the listing reads, and
        // it sets the connection type in fParameters before the executor is built from them.
        init();
        ASftpExecutor exe = new ListCommandExecutor(fParameters);
        return exe.execute();
    }
    
    private void listDir(SFTPClient client, boolean recursive, FileTreeNode root) throws IOException {
    	// The directory to read is rebuilt from the node. The root uses its own full path; any
    	// other node joins its stored parent path with its name, so "/data" and "logs" give
    	// "/data/logs".
    	List<RemoteFileInfo> list = client.listDir(root == fRoot ? root.getFullPath() : root.getFullPath() + "/" + root.getFileInfo().getName());
    	for(RemoteFileInfo f :  list) {
    		// Directories are kept even when their name fails the include or exclude test, so
    		// recursion can still reach matching files below them. Plain files need an include
    		// match and no exclude match.
    		if((matchInclude(f.getName()) && !matchExclude(f.getName())) || new PosixFileAttributes(f.getPermissions()).isDirectory()) {
	    		FileTreeNode child = new FileTreeNode(f);
	    		// A child's full path is the directory that holds it, not the child's own path;
	    		// this method and getJsonString add the name when they go down a level.
	    		child.setFullPath( root == fRoot ? root.getFullPath() : root.getFullPath() + "/" + root.getFileInfo().getName());
	    		root.getSubFiles().add(child);
	    		fCurrentResultSize++;
	    		// The count started at 1 for the root; reaching the limit ends this directory's
	    		// loop.
	    		if (fCurrentResultSize >= fMaxResultSize) {
	    			return;
	    		}
				// Skipping "." and ".." keeps the recursion from listing the same directory or its
				// parent again without end.
				if (isDirectory(child) && !f.getName().equals(".") && !f.getName().equals("..") && recursive)
				{
					listDir(client, recursive, child);
				}
    		}
    	}    	
    }
    
    public FileTreeNode getRoot(){
    	return fRoot;
    }
    
    /**
     * Builds the JSON by hand and quotes every value as a string, numbers included. For
     * directories it adds a FileInfos array that recurses into each child.
     */
    private String getJsonString(FileTreeNode fileInfo, String fullPath) {
    	StringBuilder result = new StringBuilder();  	
    	PosixFileAttributes attr = new PosixFileAttributes(fileInfo.getFileInfo().getPermissions());
    	String permissionAsText = attr.toString();
    	String type = permissionAsText.substring(0, 1);
    	String owner = "";
    	String group = "";
    	// Owner and group are the third and fourth whitespace-separated fields of the raw listing
    	// line, as in "drwxr-xr-x 2 owner group 4096 ..."; a shorter line leaves both empty.
    	String[] strs = fileInfo.getFileInfo().getListing().split("\\s+");
    	if(strs.length >= 4) {
    		owner = strs[2];
    		group = strs[3];
    	}
    	
    	result.append("{");
    		result.append("\"Name\":"); result.append(JSONObject.quote(fileInfo.getFileInfo().getName()) + ", ");
    		result.append("\"ATime\":"); result.append(JSONObject.quote(Integer.toString(fileInfo.getFileInfo().getATimeSecs())) + ", ");
    		result.append("\"MTime\":"); result.append(JSONObject.quote(Integer.toString(fileInfo.getFileInfo().getMTimeSecs())) + ", ");
    		result.append("\"GID\":");  result.append(JSONObject.quote(Integer.toString(fileInfo.getFileInfo().getGID())) + ", ");                  
    		result.append("\"UID\":"); result.append(JSONObject.quote(Integer.toString(fileInfo.getFileInfo().getUID())) + ", ");                  
    		result.append("\"Permissions\":"); result.append(JSONObject.quote(Integer.toString(fileInfo.getFileInfo().getPermissions())) + ", ");   
    		result.append("\"PermissionsAsText\":"); result.append(JSONObject.quote(permissionAsText) + ", ");   
    		result.append("\"Size\":"); result.append(JSONObject.quote(Long.toString(fileInfo.getFileInfo().getSize())) + ", ");  
    		result.append("\"Type\":"); result.append(JSONObject.quote(type) + ", ");
    		result.append("\"Owner\":"); result.append(JSONObject.quote(owner) + ", ");
    		result.append("\"Group\":"); result.append(JSONObject.quote(group) + "");
    		
    	if(isDirectory(fileInfo)){
    		result.append(",");
    		result.append("\"FileInfos\" : [");
    		List<FileTreeNode> list = fileInfo.getSubFiles();
			for(int i = 0; i < list.size(); ++i){
				result.append(getJsonString(list.get(i), fileInfo == fRoot ? fileInfo.getFullPath() : fileInfo.getFullPath() + "/" + fileInfo.getFileInfo().getName()));
				// The last child is followed by a space and the others by a comma.
				result.append(i == list.size() - 1 ? " " : ", ");
			}
			result.append("]");
    	}
		result.append("}");
    	return result.toString();
    }
    
    /**
     * Anchors the pattern, maps * to .* and ? to ., and escapes the listed regex metacharacters;
     * for example "*.txt" becomes "^.*\.txt$".
     */
    private String wildcardToRegex(String wildcard){
        StringBuffer s = new StringBuffer(wildcard.length());
        s.append('^');
        int is = wildcard.length();
        for (int i = 0; i < is; i++) {
            char c = wildcard.charAt(i);
            switch(c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                    // escape special regexp-characters
                case '(': case ')': case '[': case ']': case '$': case '+':
                case '^': case '.': case '{': case '}': case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return(s.toString());
    }
    
    private boolean matchExclude(String file) {
    	for (String reg : fExcludeRegex) {
    		if (file.matches(reg)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    private boolean matchInclude(String file) {
    	for (String reg : fIncludeRegex) {
    		if (file.matches(reg)) {
    			return true;
    		}
    	}
    	return false;    	
    }
    
    /**
     * The synthetic root always counts as a directory; other nodes are judged by the directory bit
     * of their permissions.
     */
    private boolean isDirectory(FileTreeNode fileInfo) {
    	if(fileInfo == fRoot) {
    		return true;
    	}
    	PosixFileAttributes attr = new PosixFileAttributes(fileInfo.getFileInfo().getPermissions());
    	return attr.isDirectory();
    }
    
    /**
     * One entry of the listing tree; listDir fills in children only for directories.
     */
    public class FileTreeNode {
    	private RemoteFileInfo fFileInfo;
    	private List<FileTreeNode> fSubFiles;
    	private String fFullPath;
    	
    	FileTreeNode(RemoteFileInfo fileInfo) {
    		fSubFiles = new ArrayList<FileTreeNode>();
    		fFileInfo = fileInfo;		
    	}
    	
    	public RemoteFileInfo getFileInfo() { return fFileInfo; }
    	public List<FileTreeNode> getSubFiles() { return fSubFiles; }
    	public String getFullPath() { return fFullPath;}
    	public void setFullPath(String path) {fFullPath = path;}
    }
    
    private class ListCommandExecutor extends ASftpExecutor
    {
        protected ListCommandExecutor(ConfigParameters parameters)
        {
            super(parameters);
        }

        @Override
        protected String executeCommand(SFTPClient client) throws CommandException,
            AutomationIOException, AutomationAuthenticationException, UnknownException, IOException
        {
    		FileAttributes rootAttr = new FileAttributes();
    		rootAttr.setPermissions(0x4000);	// directory
    		RemoteFileInfo fakeRoot = new RemoteFileInfo(fPath, "", rootAttr);
        	// A new root and count on each run mean that a reused command instance starts from an
        	// empty tree.
        	fRoot = new FileTreeNode(fakeRoot);
        	fRoot.setFullPath(fPath);
        	fCurrentResultSize = 1; // include root
        	listDir(client, fRecursive, fRoot);
        	return getJsonString(fRoot, fPath);
        }
    }
}
