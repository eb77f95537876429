/*
 * Shows configuration values from a MelvoTiaClient in a three-column JavaFX table and tints the
 * window background from the background.color value. start builds the client, loads the list once,
 * binds it to the table and then lays out the window. A Timeline re-reads the values and the color
 * every five seconds, and a button forces a client refresh before re-reading. refreshValues keeps
 * one ObservableList alive across calls and changes its entries in place, so the table stays bound
 * to the same list.
 */
package com.melvotia.demo.fx;

import com.melvotia.client.MelvoTiaClient;
import com.melvotia.client.MelvoTiaClientConfiguration;
import com.melvotia.shared.model.ConfigValueDto;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;

public class DemoFxClient extends Application {

    private TableView<ConfigValueDto> table = new TableView<>();
    private VBox vbox;
    private MelvoTiaClient melvoTiaClient;
    /**
     * Null until the first refreshValues call; after that the same list instance is reused, so the
     * binding made by table.setItems stays valid.
     */
    private ObservableList<ConfigValueDto> data;


    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {

        melvoTiaClient = setupMelvoTiaClient();
        // Must run before table.setItems, since this call is what creates data.
        refreshValues();

        Label label = new Label("Configurations");
        label.setFont(new Font("Arial", 20));

        table.setEditable(false);

        TableColumn<ConfigValueDto, String> keyColumn = new TableColumn<>("Key");
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        TableColumn<ConfigValueDto, String> valueColumn = new TableColumn<>("Value");
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        TableColumn<ConfigValueDto, String> lastUpdateColumn = new TableColumn<>("Last Update");
        // Each column reads its cell through the getter for the named property, so the DTO must
        // offer getKey, getValue and getLastUpdateAsString.
        lastUpdateColumn.setCellValueFactory(new PropertyValueFactory<>("lastUpdateAsString"));

        table.getColumns().addAll(keyColumn, valueColumn, lastUpdateColumn);

        table.setItems(data);
        table.setMaxWidth(Double.MAX_VALUE);

        Button refresh = new Button("Manual Refresh");
        refresh.setOnAction((event) -> {
            melvoTiaClient.forcedRefresh();
            refreshValues();
            // The list reports adds, removes and sorts, but not setter calls on its elements, so
            // refresh is needed to redraw cells whose entries were changed in place.
            table.refresh();
        });


        HBox hbox = new HBox();
        hbox.setSpacing(5);
        hbox.setFillHeight(true);
        hbox.getChildren().addAll(label, refresh);

        vbox = new VBox();
        vbox.setSpacing(5);
        vbox.setPadding(new Insets(10, 10, 10, 10));
        vbox.setFillWidth(true);

        vbox.getChildren().addAll(hbox, table);

        Scene scene = new Scene(vbox );
        stage.setTitle("JavaFX Config Client");
        stage.setWidth(700);
        stage.setHeight(500);
        stage.setScene(scene);
        stage.show();


        // Runs only after vbox is assigned, since updateColor writes its background; the manual
        // button does not recolor, only the timer does.
        updateColor();

        Timeline timeline = new Timeline(
                new KeyFrame(Duration.seconds(5), event -> {
                    refreshValues();
                    updateColor();
                    table.refresh();
                })
        );
        // KeyFrame handlers run on the JavaFX application thread, so the list and the table are
        // changed from the UI thread.
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private void updateColor() {

        String configColor = melvoTiaClient.getString("background.color");

        Color color;
        // matches needs the whole string to fit, so "#1A2b3C" is used, while "red", "#abc" or a
        // null value fall back to transparent.
        if (configColor != null && configColor.matches("#[0-9A-Fa-f]{6}")) {
            color=Color.web(configColor);
        } else {
            color=Color.TRANSPARENT;
        }
        Background background = new Background(new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY));
        vbox.setBackground(background);
    }

    private MelvoTiaClient setupMelvoTiaClient() {
        return new MelvoTiaClient(MelvoTiaClientConfiguration.fromYaml("/melvotia.yaml"));
    }

    private void refreshValues() {

        Map<String, ConfigValueDto> values = melvoTiaClient.getValues();

        //first call fills the list; later calls update the existing objects in place
        if (data == null) {
            data = FXCollections.observableArrayList(values.values());
        }
        else {
            //loop over all values and update the existing entries
            Iterator<ConfigValueDto> iterator = data.iterator();
            while(iterator.hasNext()) {
                ConfigValueDto next = iterator.next();
                ConfigValueDto nextValue = values.get(next.getKey());
                // A key the client no longer returns is dropped; removing through the iterator
                // avoids a ConcurrentModificationException during the loop.
                if (nextValue == null) {
                    iterator.remove();
                }
                else {
                    //update existing value
                    next.setValue(nextValue.getValue());
                    next.setLastUpdateAsString(nextValue.getLastUpdateAsString());
                    next.setLastUpdate(nextValue.getLastUpdate());
                }
            }
            //add some new keys. order is not as expected, but we will sort them later
            values.forEach((key, value) -> {
                // Scans the whole list once per key. Example: data holds a and b and the client
                // returns b and c: a was removed above, b was updated, c is added here, and the
                // sort below gives b, c.
                if (data.stream().noneMatch((v) -> v.getKey().equals(key))) {
                    data.add(value);
                }
            });
        }

        // Sorting by key gives a stable row order whatever the map's iteration order.
        data.sort(Comparator.comparing(ConfigValueDto::getKey));

    }



}
