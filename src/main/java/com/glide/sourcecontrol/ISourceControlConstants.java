/*
 * Constants shared by the git source control code: the error codes a SourceControlException can
 * carry (their names are what the instance gets back) and the result codes a push reports.
 */
package com.glide.sourcecontrol;

public interface ISourceControlConstants {

	/** Push result code when the push went through to a branch that already existed remotely. */
	String PUSH_CODE_SUCCESS = "push_success";
	/** Push result code when the push created the branch on the remote. */
	String PUSH_CODE_SUCCESS_CREATE_BRANCH = "push_success_create_branch";

	enum ErrorCode {
		UNREACHABLE_REPOSITORY,
		APP_IMPORT_INVALID_REPOSITORY,
		APP_IMPORT_CONFIG_AND_REPO_DIFFERENT,
		NO_WRITE_PERMISSION,
		IMPORT_FOLDER_CREATION_FAILED,
		DUPLICATE_TAG,
		PUSH_FAILED
	}
}
