// Stand-in for the host IDE's API: a modal OK/Cancel dialog around a center panel. The Swing dialog is only
// built when shown; the setting `stubs.dialog.ok` answers it without showing, and when no window may be shown
// (see StandInUi) it counts as cancelled.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public abstract class DialogWrapper {
  private final Project project;
  private String title = "";
  private boolean okActionEnabled = true;
  private JComponent centerPanel;
  private JDialog dialog;
  private JButton okButton;
  private boolean ok;

  protected DialogWrapper(Project project) {
    this.project = project;
  }

  /** Builds the center panel; subclasses call it at the end of their constructor. */
  protected void init() {
    centerPanel = createCenterPanel();
  }

  protected abstract JComponent createCenterPanel();

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
    if (dialog != null) {
      dialog.setTitle(title);
    }
  }

  public boolean isOKActionEnabled() {
    return okActionEnabled;
  }

  public void setOKActionEnabled(boolean enabled) {
    okActionEnabled = enabled;
    if (okButton != null) {
      okButton.setEnabled(enabled);
    }
  }

  /** Shows the dialog and waits for it to close; true when closed with OK. */
  public boolean showAndGet() {
    String answer = StandInUi.setting("dialog.ok");
    if (answer != null) {
      return Boolean.parseBoolean(answer) && okActionEnabled;
    }
    if (StandInUi.isSilent()) {
      return false;
    }
    ok = false;
    dialog = new JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title);
    dialog.setModal(true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(new EmptyBorder(10, 10, 10, 10));
    if (centerPanel != null) {
      content.add(centerPanel, BorderLayout.CENTER);
    }
    okButton = new JButton("OK");
    okButton.setEnabled(okActionEnabled);
    okButton.addActionListener(e -> {
      ok = true;
      dialog.dispose();
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(e -> dialog.dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    content.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(content);
    dialog.getRootPane().setDefaultButton(okButton);
    dialog.pack();
    dialog.setLocationRelativeTo(dialog.getOwner());
    dialog.setVisible(true);
    dialog = null;
    okButton = null;
    return ok;
  }
}
