/*
 * Supplies shared UI objects to Guice through provider methods only, since configure binds
 * nothing. It provides three named resource bundles loaded by classpath path and returns the host
 * services and primary stage that the owner must hand in through the setters. It also builds
 * singleton Phong materials for scene elements, most colored from the injected user config. The
 * setters must run before the injector first asks for a HostServices or the named stage, because
 * the providers simply return whatever the fields hold at that moment.
 */
package com.evberen.d3.ui.base;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.core.config.D3UserConfig;

import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.scene.paint.Color;
import javafx.scene.paint.Material;
import javafx.scene.paint.PhongMaterial;
import javafx.stage.Stage;

import javax.inject.Named;
import javax.inject.Singleton;

public class D3UIBaseModule extends AbstractModule {

   /**
    * Filled by setHostServices. It stays null until then, and provideHostServices hands back the
    * current value unchanged.
    */
   private HostServices hostServices;

   /**
    * Filled by setStage and served under the name primaryStage. Like hostServices, it must be set
    * before the first injection that needs it.
    */
   private Stage stage;

   @Override
   protected void configure() {
      // DO NOTHING, WE HAVE ONLY PROVIDERS
   }

   @Provides
   @Named("Global")
   public ResourceBundle provideGlobal() {
      // Not scoped, so each injection point calls getBundle again. The JDK caches loaded bundles,
      // so repeated calls are cheap.
      return ResourceBundle.getBundle("com/martinaudio/d3/ui/base/Global");
   }

   @Provides
   @Named("Actions")
   public ResourceBundle provideActions() {
      return ResourceBundle.getBundle("com/martinaudio/d3/ui/base/actions/Actions");
   }

   @Provides
   @Named("Dialogs")
   public ResourceBundle provideDialogs() {
      return ResourceBundle.getBundle("com/martinaudio/d3/ui/base/components/dialogs/Dialogs");
   }

   @Provides
   public HostServices provideHostServices() {
      return hostServices;
   }

   public void setHostServices(HostServices hostServices) {
      this.hostServices = hostServices;
   }

   @Provides
   @Named("primaryStage")
   public Stage provideStage() {
      return stage;
   }

   public void setStage(Stage primaryStage) {
      this.stage = primaryStage;
   }

   /**
    * Singleton scope means one material instance is shared by every node that injects this name.
    * The color is read from the config only once, when the material is first requested.
    */
   @Provides
   @Named("faceMaterial")
   @Singleton
   public Material createFaceMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneFacesColor());
   }

   @Provides
   @Named("d2FaceMaterial")
   @Singleton
   public Material createD2FaceMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.d2FaceColor());
   }

   @Provides
   @Named("suFaceMaterial")
   @Singleton
   public Material createSUFaceMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.suFaceColor());
   }

   @Provides
   @Named("speakerMaterial")
   @Singleton
   public Material createSpeakerMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneSpeakerColor());
   }

   @Provides
   @Named("speakerHoverMaterial")
   @Singleton
   public Material createSpeakerHoverMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneSpeakerHoverColor());
   }

   @Provides
   @Named("vertexHoverMaterial")
   @Singleton
   public Material createVertexHoverMaterial(D3UserConfig userConfig) {
      // Takes the user config but ignores it: vertex hover always uses pure green (0, 255, 0).
      return createMeshMaterial(Color.rgb(0, 255, 0));
   }

   @Provides
   @Named("outlineMaterial")
   @Singleton
   public Material createOutlineMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneOutlinedColor());
   }

   @Provides
   @Named("selectedMaterial")
   @Singleton
   public Material createSelectedMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneSelectedColor());
   }

   @Provides
   @Named("hoverMaterial")
   @Singleton
   public Material createHoverMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneHoverColor());
   }

   @Provides
   @Named("frameMaterial")
   @Singleton
   public Material createFrameMaterial(D3UserConfig userConfig) {
      return createMeshMaterial(userConfig.subsceneFrameColor());
   }
   
   @Provides
   @Named("frameHoverMaterial")
   @Singleton
   public Material createFrameHoverMaterial(D3UserConfig userConfig) {
      // Like vertex hover, the frame hover color is fixed at (93, 255, 93) rather than read from
      // the user config.
      return createMeshMaterial(Color.rgb(93, 255, 93));
   }

   //
   // HELPERS
   //
   private Material createMeshMaterial(Color color) {
      // Every material provider routes through here, so the material type for all of them can be
      // changed in one place.
      PhongMaterial material = MaterialFactory.createPhongMaterial(color);
      return material;
   }

}
