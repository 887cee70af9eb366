/*
 * Contract for a document model bound to an XML Schema. It lists the root namespaces and element
 * names the schema offers and creates new documents or opens existing ones from a DOM, URL or SAX
 * InputSource. It also exposes the schema URL, the current document and its changed flag.
 */
package com.fg.xmleditor;

import java.net.URL;
import java.util.List;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public interface FXDocumentModel extends FXModel {

  String[] getAvailableRootNamespaces();

  String[] getAvailableRootElementNames(String rootNS);

  void newDocument(URL schemaURL) throws FXModelException;

  void newDocument(URL schemaURL, String ns) throws FXModelException;
  
  void newDocument(URL schemaURL, String ns, String name) throws FXModelException;

  List openDocument(URL schemaURL, Document document) throws FXModelException;

  List openDocument(URL schemaURL, URL documentURL) throws FXModelException;

  List openDocument(URL schemaURL, InputSource source) throws FXModelException;

  void setDocumentChanged(boolean changed) ;
 
  URL getSchemaURL();

  Document getDocument();

  void clear();
}
