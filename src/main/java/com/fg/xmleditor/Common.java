/*
 * Shared constants for the XML Schema namespace, built-in ID type names, the node-info annotation
 * vocabulary and node flag bits, used by implementing classes such as CacheStore and Exposer.
 */
package com.fg.xmleditor;

public interface Common {

  String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

  String ID = "ID";
  String IDREF = "IDREF";

  String APPINFO = "appinfo";
  String NODE_INFO = "node-info";

  String EDITOR_CLASS = "editor-class";
  String EDITOR_ID = "editor-id";
  String MESSAGE = "message";
  String EXPOSED = "exposed";
  String TRUE = "true";
  String FALSE = "false";
  String PARAM = "param";
  String NAME = "name";

  /**
   * Each flag is a distinct single bit above the low twelve, so several can be combined in one int
   * mask.
   */
  int EXPOSED_FLAG        = 0x1000;
  int ID_FLAG             = 0x2000;
  int IDREF_FLAG          = 0x4000;
  int INVALID_VALUE       = 0x8000;
  int INVALID_ID          = 0x10000;
  int INVALID_KEY         = 0x20000;
  int IDENTITY_ROOT       = 0x40000;
  int IDENTIFIED_RECORD   = 0x80000;
  int KEY_FIELD           = 0x100000;
}
