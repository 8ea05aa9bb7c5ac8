/*
 * Swing form where the user picks a geocoding mode and an algorithm, gives a source file or a
 * table name, a URL, a token, an app id and an e-mail address, then starts or cancels the
 * controller's run. Every edit is written straight into the shared controller, which holds the
 * settings. Choosing a mode refills the algorithm list, and the chosen algorithm's input type
 * decides whether the file inputs or the table inputs are enabled. The start button runs the
 * controller on a new thread, and clicking it again calls setStop. The public setStartWorking and
 * setEndWorking lock and unlock the form, and setEndWorking is also what re-arms the button to
 * start again.
 */
package com.nokia.batchgeocoding;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class BatchGeocodeConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared settings holder: every listener writes into it, and the start button hands it to a
	 * new Thread as the Runnable.
	 */
	private BatchGeocodeController controller;
	private JLabel sourceFileLabel, modeLabel, algorithmLabel, nlpKeyLabel, nlpAppIdLabel, batchEmailLabel,tableNameLabel,urlLabel;
	private JButton sourceFileChooserBtn, algorithmExplanation;
	/**
	 * Last path returned by the file chooser; starts empty and is passed back in as the chooser's
	 * starting point.
	 */
	private String sourceFile;
	private JTextField sourceFileInput,batchEmail,url,tableNameInput;
	private JComboBox<String> algorithmBox, modeBox;
	private JPasswordField nlpKey,nlpAppIdKey;
	private JButton startCalculationBtn;
	/**
	 * Null means idle, so the start button launches a run; non-null means the button cancels
	 * instead. It is cleared only in setEndWorking, so it stays set after a cancel until that call
	 * arrives.
	 */
	private Thread calculationThread;
	/**
	 * Kept so setEndWorking can restore the label after setStartWorking changed it to "Cancel".
	 */
	private String calculationBtnText;

	public BatchGeocodeConfigPanel(BatchGeocodeController controller){
		this.controller = controller;
		this.calculationThread = null;
		this.calculationBtnText = "Start Geocoding (could take a while)";
		initialize();
	}
	private void initialize() {
		modeLabel = new JLabel();
		modeLabel.setText("Please select geocoding mode:");
		
		modeBox = new JComboBox<String>();
		modeBox.setMinimumSize(new Dimension(40,22));
		modeBox.setMaximumSize(new Dimension(800,22));
		// Modes are added in list order, so a combo index equals a controller mode-list index;
		// every getModeList().get(modeBox.getSelectedIndex()) call below depends on this.
		for (int i = 0; i < controller.getModeList().size(); i++) {
			BatchGeocodeMode mode = controller.getModeList().get(i);
			modeBox.addItem(mode.getModeName());
		}
		// Needs at least one mode; with an empty list JComboBox rejects index 0 with an
		// IllegalArgumentException.
		modeBox.setSelectedIndex(0);
		controller.setCurrentBatchMode(controller.getModeList().get(modeBox.getSelectedIndex()));
		modeBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Order matters: the new mode must be current before its URL is shown, then the
				// algorithm list is rebuilt for its type and the e-mail field is enabled or
				// disabled.
				controller.setCurrentBatchMode(controller.getModeList().get(modeBox.getSelectedIndex()));
				url.setText(controller.getCurrentMode().getUrl());
				fillAlgorithmList();
				checkAlgorithmComponentsStatus();
			}
		});

		// Files section
		sourceFileInput = new JTextField();
		sourceFileInput.setMinimumSize(new Dimension(350,22));
		sourceFileInput.setMaximumSize(new Dimension(350,22));
		sourceFileInput.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			// keyReleased is used because the field text already includes the typed character by
			// then.
			public void keyReleased(KeyEvent e) {
				checkSourceInput();
			}
			public void keyPressed(KeyEvent e) {}
		});
		
		sourceFileLabel = new JLabel("Select file for geocoding",SwingConstants.LEFT);
		sourceFileChooserBtn = new JButton();
		sourceFile = "";
		JPanel fileChooserContent = new JPanel();
		fileChooserContent.setLayout(new GridLayout(1,1));
		fileChooserContent.setMinimumSize(new Dimension(40,22));
		fileChooserContent.setMaximumSize(new Dimension(40,22));
		fileChooserContent.add(sourceFileChooserBtn);
		sourceFileChooserBtn.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		sourceFileChooserBtn.setPreferredSize(new Dimension(20,20));
		sourceFileChooserBtn.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jBtnSelectSourceFileActionPerformed(evt);
			}
		});

		tableNameLabel = new JLabel("Select table name for geocoding:",SwingConstants.LEFT);
		tableNameInput = new JTextField();	
		tableNameInput.setMinimumSize(new Dimension(350,22));
		tableNameInput.setMaximumSize(new Dimension(350,22));
		// Fires on Enter, so pressing Enter re-checks the start button just as typing does.
		tableNameInput.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				checkSourceInput();
			}
		});
		tableNameInput.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				checkSourceInput();
			}
			public void keyPressed(KeyEvent e) {}
		});

		// algorithm
		algorithmLabel = new JLabel();
		algorithmLabel.setText("Please select algorithm:");
		
		algorithmBox = new JComboBox<String>();
		algorithmBox.setMinimumSize(new Dimension(40,22));
		algorithmBox.setMaximumSize(new Dimension(800,22));
		algorithmBox.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// removeAllItems in fillAlgorithmList fires this listener with no selection (-1);
				// without the guard list.get(-1) would throw.
				if (algorithmBox.getSelectedIndex() != -1) {
					List<BatchGeocodeAlgorithm> listWithAlgorithmsToUse = null;
					// The list must be picked the same way as in fillAlgorithmList so the combo
					// index points at the right algorithm: SINGLE_GEOCODES mode uses the single
					// list, every other mode type uses the batch list.
					if (controller.getModeList().get(modeBox.getSelectedIndex()).getModeType() == BatchGeocodeModeType.BATCH_GEOCODE_MODE_SINGLE_GEOCODES) {
						listWithAlgorithmsToUse = controller.getAlgorithmListSingleGeocode();
					} else {
						listWithAlgorithmsToUse = controller.getAlgorithmListBatchGeocode();
					}
					controller.setCurrentAlgorithm(listWithAlgorithmsToUse.get(algorithmBox.getSelectedIndex()));	
					checkInputGuiComponents();
				}
			}
		});
		
		algorithmExplanation = new JButton();
		algorithmExplanation.setText("File Format needed");
		algorithmExplanation.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Shows the header line the current algorithm expects in its input file.
				controller.getMainComponent().showInfoMessageBox(controller.getCurrentAlgorithm().getNeededFileHeader());
			}
		});
		
		urlLabel = new JLabel("Url:");
		url = new JTextField();
		// The URL belongs to the mode object: edits are written back into the current mode on each
		// key release or Enter, and a mode switch reloads this field from the newly selected mode.
		url.setText(controller.getCurrentMode().getUrl());
		url.setMinimumSize(new Dimension(40,22));
		url.setMaximumSize(new Dimension(800,22));
		url.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				controller.getCurrentMode().setUrl(url.getText());
			}
		});
		url.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				controller.getCurrentMode().setUrl(url.getText());
			}
			public void keyPressed(KeyEvent e) {}
		});
		
		
		nlpKeyLabel = new JLabel();
		nlpKeyLabel.setText("Please enter Token:");
		
		nlpKey = new JPasswordField();
		nlpKey.setMinimumSize(new Dimension(40,22));
		nlpKey.setMaximumSize(new Dimension(800,22));
		// Prefilled from the controller; each keystroke copies the token back and re-checks the
		// start button, because a non-empty token is required to enable it.
		nlpKey.setText(controller.getNlpToken());
		nlpKey.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				controller.setNlpToken(new String(nlpKey.getPassword()));
				checkSourceInput();
			}
			public void keyPressed(KeyEvent e) {}
		});
		
		nlpKey.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				controller.setNlpToken(new String(nlpKey.getPassword()));
				checkSourceInput();
			}
		});
		
		nlpAppIdLabel = new JLabel();
		nlpAppIdLabel.setText("Please enter NLP AppID if neccessary:");
		
		nlpAppIdKey = new JPasswordField();
		nlpAppIdKey.setMinimumSize(new Dimension(40,22));
		nlpAppIdKey.setMaximumSize(new Dimension(800,22));
		// Also re-checks the start button, though checkSourceInput does not look at the app id.
		nlpAppIdKey.setText(controller.getNlpAppIdToken());
		nlpAppIdKey.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				controller.setNlpAppIdToken(new String(nlpAppIdKey.getPassword()));
				checkSourceInput();
			}
			public void keyPressed(KeyEvent e) {}
		});
		
		nlpAppIdKey.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				controller.setNlpAppIdToken(new String(nlpAppIdKey.getPassword()));
				checkSourceInput();
			}
		});
		
		batchEmailLabel = new JLabel();
		batchEmailLabel.setText("Please enter E-Mailaddress for Batchgeocoding mode:");
		
		batchEmail = new JTextField();
		batchEmail.setMinimumSize(new Dimension(40,22));
		batchEmail.setMaximumSize(new Dimension(800,22));
		// Only stored in the controller; it does not affect whether the start button is enabled.
		batchEmail.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				controller.setBatchEmailAddress(batchEmail.getText());
			}
			public void keyPressed(KeyEvent e) {}
		});
		batchEmail.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				controller.setBatchEmailAddress(batchEmail.getText());
			}
		});
		// Runs after all fields exist: the list fill selects and stores an algorithm, then the
		// e-mail field and the file/table fields are enabled to match the mode and algorithm.
		fillAlgorithmList();
		checkAlgorithmComponentsStatus();
		checkInputGuiComponents();
		startCalculationBtn = new JButton();
		startCalculationBtn.setText(calculationBtnText); 
		// Stays disabled until checkSourceInput sees a source value and a token.
		startCalculationBtn.setEnabled(false);
		
		startCalculationBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Toggle: when idle, start a run; when a run is active, ask the controller to
				// stop.
				if (calculationThread == null) {
					// The algorithm's input type decides which field becomes the source: a file
					// algorithm uses the path field, any other uses the table name. The untrimmed
					// text is passed to the controller.
					if (controller.getCurrentAlgorithm().getSupportedInputType() == BatchGeocodeInputType.BATCH_INPUT_FILE) {
						if (sourceFileInput.getText().trim().length() > 0) {
							controller.setSourceInfo(sourceFileInput.getText());
							// A fresh Thread is made for every run because a Java Thread cannot be
							// started twice.
							calculationThread = new Thread(controller);
							calculationThread.start();	
						} else {
							controller.getMainComponent().showInfoMessageBox("Please select input file first.");
						}
					} else {
						if (tableNameInput.getText().trim().length() > 0) {
							controller.setSourceInfo(tableNameInput.getText());
							calculationThread = new Thread(controller);
							calculationThread.start();	
						} else {
							controller.getMainComponent().showInfoMessageBox("Please set table name first.");
						}
					}
				} else {
					// calculationThread is not cleared here, so further clicks keep calling
					// setStop until setEndWorking resets it.
					controller.setStop();
				}
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		

		// One leading-aligned column; the path field sits beside the folder button and the
		// algorithm combo beside the explanation button. Order in a parallel group does not affect
		// placement. GroupLayout needs every component in both the horizontal and the vertical
		// group. The 126 values give the token, app id, e-mail and start components a preferred
		// width of 126 pixels, and Short.MAX_VALUE lets them stretch.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(sourceFileLabel)
						.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(sourceFileInput))
										.addContainerGap()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(fileChooserContent)))
												.addComponent(algorithmLabel)
												.addGroup(layout.createSequentialGroup()
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(algorithmBox))
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(algorithmExplanation)))
																		.addComponent(tableNameLabel)
																		.addComponent(tableNameInput)
																		.addComponent(modeLabel)
																		.addComponent(modeBox)
																		.addComponent(urlLabel)
																		.addComponent(url)
																		.addComponent(nlpKeyLabel)
																		.addComponent(nlpKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
																		.addComponent(nlpAppIdLabel)
																		.addComponent(nlpAppIdKey, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
																		.addComponent(batchEmailLabel)
																		.addComponent(batchEmail, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
																		.addComponent(startCalculationBtn, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE))
																		.addContainerGap());

		// Sets the top-to-bottom order: mode, algorithm, source file, table name, URL, token, app
		// id, e-mail, start button.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(modeLabel))
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(modeBox))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(algorithmLabel))
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(algorithmBox)
												.addComponent(algorithmExplanation))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)	
												
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(sourceFileLabel))
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(sourceFileInput)
																.addComponent(fileChooserContent))
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)	
																
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(tableNameLabel))
																		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																				.addComponent(tableNameInput))
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)																				
																				
																				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																						.addComponent(urlLabel))
																						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																								.addComponent(url))
																								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)	
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(nlpKeyLabel))
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(nlpKey))
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(nlpAppIdLabel))
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(nlpAppIdKey))
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(batchEmailLabel))
																		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																				.addComponent(batchEmail))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
											.addComponent(startCalculationBtn))
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									);
	}
	
	
	private void jBtnSelectSourceFileActionPerformed(java.awt.event.ActionEvent evt) {
		
		// On cancel the chooser returns the previous path, so the field and the button state
		// change only when a non-empty path comes back.
		sourceFile = getFileByFilechooser(sourceFile,"Select source file");
		
		if (sourceFile != null && sourceFile.length() > 0) {
			sourceFileInput.setText(sourceFile);
			checkSourceInput();
		}
	}
	
	private String getFileByFilechooser(String actualFile, String dialogTitle) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(dialogTitle);
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		// This tests the sourceFile field rather than the actualFile parameter; for the one caller
		// they hold the same value. JFileChooser opens in the parent folder when given a file.
		if (sourceFile != null && sourceFile.length() > 0) {
			fileChooser.setCurrentDirectory(new java.io.File(actualFile));
		}

		fileChooser.setMultiSelectionEnabled(false);
		if (fileChooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION) {
			// Returns the absolute path of the approved file, or actualFile unchanged if the
			// dialog is cancelled or closed.
			return fileChooser.getSelectedFile().getAbsolutePath();
		}
		return actualFile;
	}
	
	private void checkSourceInput() {
		
		// Either source field counts, whichever one is enabled. Example: with a file algorithm
		// selected, a table name of "addresses" plus a token enables the button, but a click then
		// shows "Please select input file first." because the path is empty.
		if (((sourceFileInput.getText() != null && sourceFileInput.getText().trim().length() > 0) ||
			(tableNameInput.getText() != null && tableNameInput.getText().trim().length() > 0) 				
			)&& nlpKey.getPassword() != null && nlpKey.getPassword().length > 0)  {
			
				startCalculationBtn.setEnabled(true);
		} else {
			startCalculationBtn.setEnabled(false);
		}
	}

	/**
	 * Needs a selected algorithm; with index -1 the get call throws, so it runs only after
	 * fillAlgorithmList has selected index 0.
	 */
	private void checkInputGuiComponents() {
		List<BatchGeocodeAlgorithm> listWithAlgorithmsToUse = null;
		if (controller.getModeList().get(modeBox.getSelectedIndex()).getModeType() == BatchGeocodeModeType.BATCH_GEOCODE_MODE_SINGLE_GEOCODES) {
			listWithAlgorithmsToUse = controller.getAlgorithmListSingleGeocode();
		} else {
			listWithAlgorithmsToUse = controller.getAlgorithmListBatchGeocode();
		}

		// The two source inputs exclude each other: a file algorithm enables only the path field,
		// label and folder button; any other type enables only the table name inputs.
		if (listWithAlgorithmsToUse.get(algorithmBox.getSelectedIndex()).getSupportedInputType() == BatchGeocodeInputType.BATCH_INPUT_FILE) {
			sourceFileLabel.setEnabled(true);
			sourceFileChooserBtn.setEnabled(true);
			sourceFileInput.setEnabled(true);
			tableNameLabel.setEnabled(false);
			tableNameInput.setEnabled(false);			
		} else {
			sourceFileLabel.setEnabled(false);
			sourceFileChooserBtn.setEnabled(false);
			sourceFileInput.setEnabled(false);
			tableNameLabel.setEnabled(true);
			tableNameInput.setEnabled(true);
		}
	}
	
	/**
	 * Disables every input but leaves the start button enabled and relabels it "Cancel" so the run
	 * can still be stopped.
	 */
	public void setStartWorking() {
		startCalculationBtn.setText("Cancel");
		sourceFileLabel.setEnabled(false);
		sourceFileChooserBtn.setEnabled(false);
		sourceFileInput.setEnabled(false);
		tableNameLabel.setEnabled(false);
		tableNameInput.setEnabled(false);
		nlpKeyLabel.setEnabled(false);
		nlpKey.setEnabled(false);
		nlpAppIdLabel.setEnabled(false);
		nlpAppIdKey.setEnabled(false);
		algorithmLabel.setEnabled(false);
		algorithmBox.setEnabled(false);
		algorithmExplanation.setEnabled(false);
		modeLabel.setEnabled(false);
		modeBox.setEnabled(false);
		batchEmail.setEnabled(false);
		batchEmailLabel.setEnabled(false);
		urlLabel.setEnabled(false);
		url.setEnabled(false);
	}
	
	public void setEndWorking() {
		// Clearing the thread reference makes the next button click start a new run instead of
		// calling setStop.
		calculationThread = null;
		startCalculationBtn.setText(calculationBtnText);
		// Re-enables only the source inputs that fit the selected algorithm, not both sets.
		checkInputGuiComponents();
		nlpKeyLabel.setEnabled(true);
		nlpKey.setEnabled(true);
		nlpAppIdLabel.setEnabled(true);
		nlpAppIdKey.setEnabled(true);
		algorithmExplanation.setEnabled(true);
		algorithmLabel.setEnabled(true);
		algorithmBox.setEnabled(true);
		// Re-enables the e-mail inputs only in batch mode. The start button's enabled state is not
		// changed here.
		checkAlgorithmComponentsStatus();
		modeLabel.setEnabled(true);
		modeBox.setEnabled(true);
		urlLabel.setEnabled(true);
		url.setEnabled(true);
	}
	
	private void fillAlgorithmList() {
		List<BatchGeocodeAlgorithm> listWithAlgorithmsToUse = null;
		// Picks the single or batch algorithm list by mode type, the same choice made in the
		// algorithmBox listener and checkInputGuiComponents.
		if (controller.getModeList().get(modeBox.getSelectedIndex()).getModeType() == BatchGeocodeModeType.BATCH_GEOCODE_MODE_SINGLE_GEOCODES) {
			listWithAlgorithmsToUse = controller.getAlgorithmListSingleGeocode();
		} else {			
			listWithAlgorithmsToUse = controller.getAlgorithmListBatchGeocode();
		}		
		// Fires the algorithmBox listener with no selection, which its -1 guard skips.
		algorithmBox.removeAllItems();		   
		if (listWithAlgorithmsToUse != null) {		
		    for (int i = 0; i < listWithAlgorithmsToUse.size(); i++) {
				BatchGeocodeAlgorithm algorithm = listWithAlgorithmsToUse.get(i);
				algorithmBox.addItem(algorithm.getAlgorithmName());
			}
		    // Needs a non-empty list; an empty list would make setSelectedIndex(0) throw an
		    // IllegalArgumentException.
		    algorithmBox.setSelectedIndex(0);
			// Stores the first algorithm in the controller even if the selection events already
			// did so, so the current algorithm always matches the new list.
			controller.setCurrentAlgorithm(listWithAlgorithmsToUse.get(algorithmBox.getSelectedIndex()));
		} else {
			// With no list for the mode, the whole form is locked as if a run were active.
			setStartWorking();
		}
	}
	
	private void checkAlgorithmComponentsStatus() {
		// Only BATCH_GEOCODE mode uses the e-mail address, so every other mode type disables its
		// inputs.
		if (controller.getModeList().get(modeBox.getSelectedIndex()).getModeType() == BatchGeocodeModeType.BATCH_GEOCODE_MODE_BATCH_GEOCODE) {
			batchEmail.setEnabled(true);
			batchEmailLabel.setEnabled(true);
		} else {
			batchEmail.setEnabled(false);
			batchEmailLabel.setEnabled(false);
		}
	}
}
