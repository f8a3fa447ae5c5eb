package com.dallara.wf.dependency;

import com.dallara.situate.regex.XonaPattern;

import java.io.Serializable;

/**
 * Represents a dependency query that is used to find dependencies on the
 * server.
 *
 */
public class DependencyQuery2 implements Serializable {

  /**
   * 0 is also the type of a query built with the no-arg constructor.
   */
  public static final int OBJ_ALL = 0;
  /**
   * Query for subworkflow references.
   */
  public static final int OBJ_WORKFLOW = 1;
  /**
   * Query for user references.
   */
  public static final int OBJ_USER = 2;
  /**
   * Query for calendar references.
   */
  public static final int OBJ_CALENDAR = 3;
  /**
   * Query for asset references.
   */
  public static final int OBJ_ASSET = 4;
  /**
   * Query for script references.
   */
  public static final int OBJ_SCRIPT = 5;
  /**
   * Query for application references.
   */
  public static final int OBJ_APPLICATION = 6;
  /**
   * Query for endpoints references.
   */
  public static final int OBJ_ENDPOINT = 7;
  /**
   * Query for group references.
   */
  public static final int OBJ_GROUP = 8;
  /**
   * Query for CMDB Schemas.
   */
  public static final int OBJ_CMDB_SCHEMA = 9;
  /**
   * Query for time zones references.
   */
  public static final int OBJ_TIMEZONE = 10;
  /**
   * Query for editor types. (Black Box Subworkfow editors, etc).
   */
  public static final int OBJ_EDITORTYPE = 11;
  /**
   * Query for workflow group references.
   */
  public static final int OBJ_WORKFLOW_GROUP = 12;
  /**
   * Query for workflow tags.
   */
  public static final int OBJ_TAGS = 13;
  /**
   * Query for command references.
   */
  public static final int OBJ_COMMAND = 14;
  /**
   * Query for a Javascript trigger variable (things like xfr.command) within
   * activity, edge, and submit expressions.
   *
   */
  public static final int OBJ_JS_TRIGGERVAR = 15;
  /**
   * Query for a workflow name.
   */
  public static final int OBJ_WORKFLOW_NAME = 16;
  /**
   * Query for a file or directory (or file filter).
   */
  public static final int OBJ_FILE_OR_DIRECTORY = 17;
  /**
   * Otherwise uncategorized field that is expanded.
   */
  public static final int OBJ_OTHER_EXPAND = 18;
  /**
   * Parameters being passed to a child workflow.
   *
   */
  public static final int OBJ_PARAMETER = 19;
  /**
   * Windows services.
   *
   */
  public static final int OBJ_WIN_SERVICE = 20;
  /**
   * Annotations.
   *
   */
  public static final int OBJ_ANNOTATION = 21;
  /**
   * CMDB objects.
   *
   */
  public static final int OBJ_CMDB_OBJECT = 22;
  /**
   * All expanded fields.
   *
   */
  public static final int OBJ_ALL_EXPANDED = 1000;
  public static final String WILD = "*";
  public static final String WILDWILD = "**";
  /**
   * getNameForEntityType has no name for ENTITY_WORKFLOW and returns the empty string for it.
   */
  public static final int ENTITY_TASK = 1;
  public static final int ENTITY_TRIGGER = 2;
  public static final int ENTITY_EDGE = 3;
  public static final int ENTITY_ANNOTATION = 4;
  public static final int ENTITY_REFINER = 5;
  public static final int ENTITY_WORKFLOW = 6;
  public static final int ENTITY_NOTIFICATION = 7;
  public static final int LEVEL_WORKFLOW = 1;
  public static final int LEVEL_OBJECT = 2;
  /**
   * 0 is the default, so a query with no search options set uses exact id matching. Likewise
   * replaceOptions defaults to REPLACE_NONE, while level defaults to 0, which matches neither
   * LEVEL_ constant.
   */
  public static final int SEARCH_OPTIONS_STRING_ID_EXACT = 0;
  public static final int SEARCH_OPTIONS_STRING_NAME_EXACT = 1;
  public static final int SEARCH_OPTIONS_SUBSTRING = 2;
  public static final int SEARCH_OPTIONS_REGEX = 3;
  public static final int SEARCH_OPTIONS_SUBSTRING_NO_CASE = 4;
  public static final int REPLACE_NONE = 0;
  public static final int REPLACE_MATCHING = 1;
  public static final int REPLACE_COMPLETELY = 2;
  private int type;
  private String id;
  /**
   * Level is the function of the query. Are we looking at dependencies by
   * workflow (i.e., each result doesn't say which task it is in), or object
   * (each result discrete by task).
   */
  private int level;
  /**
   * Should the string be looked at in full, is this a substring search, or
   * regular expression?
   */
  private int searchOptions;
  /**
   * Regex when using that for searching.
   */
  private transient XonaPattern regex;
  private String key = null;
  // replacement
  static final long serialVersionUID = -5086765305612814131L;
  private String newValue;
  private int replaceOptions;

  public DependencyQuery2() {
  }

  public DependencyQuery2(int type, String id, int level) {
    this.type = type;
    this.id = id;
    this.level = level;
  }

  public int getSearchOptions() {
    return searchOptions;
  }

  public void setSearchOptions(int searchOptions) {
    this.searchOptions = searchOptions;
    // The pattern is compiled from the current id. Set the id before the search options, because a
    // later setId does not recompile a pattern that is already cached.
    if (searchOptions == SEARCH_OPTIONS_REGEX) {
      this.regex = XonaPattern.compilePatternAndFlags(id);
    }
  }

  public XonaPattern getRegex() {
    // Compiles lazily only while the pattern is null and regex search is selected; other search
    // modes return whatever is cached, possibly null.
    if ((regex == null) && (searchOptions == SEARCH_OPTIONS_REGEX)) {
      regex = XonaPattern.compilePatternAndFlags(id);
    }
    return regex;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getId() {
    return id;
  }

  public void setId(String name) {
    this.id = name;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getNewValue() {
    return newValue;
  }

  public void setNewValue(String newValue) {
    this.newValue = newValue;
  }

  public int getReplaceOptions() {
    return replaceOptions;
  }

  public void setReplaceOptions(int replaceOptions) {
    this.replaceOptions = replaceOptions;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  /**
   * OBJ_ALL, OBJ_ANNOTATION and any unlisted code yield "Unknown".
   */
  public static String getNameForObjectType(int t) {
    String name = "Unknown";
    switch (t) {
      case OBJ_APPLICATION:
        name = "Application";
        break;
      case OBJ_ASSET:
        name = "Asset";
        break;
      case OBJ_CALENDAR:
        name = "Calendar";
        break;
      case OBJ_ENDPOINT:
        name = "Endpoint";
        break;
      case OBJ_GROUP:
        name = "Group";
        break;
      case OBJ_SCRIPT:
        name = "Script";
        break;
      case OBJ_USER:
        name = "User";
        break;
      case OBJ_WORKFLOW:
        name = "Workflow";
        break;
      case OBJ_CMDB_SCHEMA:
        name = "CMDB Schema";
        break;
      case OBJ_TIMEZONE:
        name = "Timezone";
        break;
      case OBJ_COMMAND:
        name = "Command";
        break;
      case OBJ_EDITORTYPE:
        name = "Workflow Type";
        break;
      case OBJ_WORKFLOW_GROUP:
        name = "Workflow Group";
        break;
      case OBJ_TAGS:
        name = "Workflow Tags";
        break;
      case OBJ_JS_TRIGGERVAR:
        name = "JS Trigger Variable";
        break;
      case OBJ_WORKFLOW_NAME:
        name = "Workflow Name";
        break;
      case OBJ_FILE_OR_DIRECTORY:
        name = "File or Directory";
        break;
      case OBJ_OTHER_EXPAND:
        name = "Otherwise uncatagorized field that is expanded";
        break;
      case OBJ_PARAMETER:
        name = "Parameter passed to child workflow";
        break;
      case OBJ_WIN_SERVICE:
        name = "Widnows Service";
        break;
      case OBJ_CMDB_OBJECT:
        name = "CMDB Object";
        break;
      case OBJ_ALL_EXPANDED:
        name = "All fields that expand variables";
        break;
    }
    return name;
  }

  /**
   * Unlisted codes, including ENTITY_WORKFLOW, yield the empty string.
   */
  public static String getNameForEntityType(int t) {
    String name = "";
    switch (t) {
      case ENTITY_ANNOTATION:
        name = "Annotation";
        break;
      case ENTITY_EDGE:
        name = "Edge";
        break;
      case ENTITY_TASK:
        name = "Task";
        break;
      case ENTITY_REFINER:
        name = "Refiner";
        break;
      case ENTITY_TRIGGER:
        name = "Trigger";
        break;
      case ENTITY_NOTIFICATION:
        name = "Workflow Notification";
        break;
    }
    return name;
  }
}
