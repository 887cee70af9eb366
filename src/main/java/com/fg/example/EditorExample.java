/*
 * Command-line launcher that loads a schema into an FXDocumentModelImpl and shows it in an
 * FXBasicView inside a frame, either as a new document or with an existing document read against
 * the schema. The view, the Search button's dialog and the Save button all share the one model, so
 * Save writes whatever the view has edited. The output target is fixed once at start-up and reused
 * by every Save.
 */
package com.fg.example;

import com.fg.xmleditor.FXBasicView;
import com.fg.xmleditor.FXDocumentModel;
import com.fg.xmleditor.FXDocumentModelImpl;
import com.fg.xmleditor.SearchDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Opens a schema, and a document when one is given, in the editor.
 * Arguments: schema.xsd [document.xml [output.xml]]; Save writes to the output, or to standard output.
 */
public class EditorExample {

    public static void main(String[] args) throws Exception {
        // Without a schema there is nothing to load, so the program stops with status 2 before any
        // window is made.
        if (args.length == 0) {
            System.err.println("usage: EditorExample schema.xsd [document.xml [output.xml]]");
            System.exit(2);
        }
        final FXDocumentModel model = new FXDocumentModelImpl();
        if (args.length > 1) {
            // The model returns the document's elements it found no place for, as a list that may
            // be null. Each one is reported by its tag name.
            List lost = model.openDocument(new File(args[0]).toURI().toURL(), new File(args[1]).toURI().toURL());
            for (int i = 0; lost != null && i < lost.size(); i++) {
                System.out.println("No place for element: " + ((Element)lost.get(i)).getTagName());
            }
        } else {
            // With only a schema, the model takes the first root namespace and the first root
            // element in it.
            model.newDocument(new File(args[0]).toURI().toURL());
        }
        final StreamResult output = args.length > 2 ? new StreamResult(new File(args[2])) : new StreamResult(System.out);

        final JFrame frame = new JFrame("XML editor: " + args[0]);
        final FXBasicView view = new FXBasicView(model);
        JButton searchButton = new JButton("Search...");
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SearchDialog dialog = new SearchDialog(frame, view);
                dialog.pack();
                dialog.setLocationRelativeTo(frame);
                dialog.setVisible(true);
            }
        });
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // A transformer made without a stylesheet copies the DOM as it is. INDENT only
                    // adds line breaks and indentation.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    // getDocument builds a fresh DOM from the selected nodes on each Save.
                    transformer.transform(new DOMSource(model.getDocument()), output);
                    // Flushing makes output sent to standard output appear at once, before the
                    // next Save.
                    System.out.flush();
                } catch (Exception ex) {
                    // A failed Save is only printed, and the editor stays open with its edits.
                    ex.printStackTrace();
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(searchButton);
        buttons.add(saveButton);
        frame.getContentPane().add(view, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(500, 600);
        frame.setVisible(true);
    }
}
