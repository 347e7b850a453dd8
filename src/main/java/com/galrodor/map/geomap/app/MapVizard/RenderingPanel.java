/*
 * Builds an SWT settings panel with four labelled sliders (perspective, magnification, detail,
 * quality) and a "Fast animation" check box, all of which act on the map held by a MapPanel. Each
 * slider is a RenderSlider whose listener switches the rendering mode and then calls its
 * adjustMapComponent with the slider position. QualitySlider maps that position onto an
 * exponential factor and writes it into the navigator's DrawPointTransformation. setMapPanel must
 * be called before any control is used, because every listener dereferences map_panel. Two helpers
 * convert between metric size strings and metres.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;

public class RenderingPanel {
  
  Composite composite = null;
  MapPanel map_panel = null;
  
  /**
   * Shared by all slider labels: US locale gives a dot as decimal point, with at most two fraction
   * digits, so 0.25 shows as "0.25" and 1.0 as "1".
   */
  NumberFormat format_2 = null;

  
  public RenderingPanel(Composite parent, int style) {
    // The formatter must exist before initComponents runs, because the perspective label is
    // formatted during construction.
    format_2 = NumberFormat.getInstance(Locale.US);
    format_2.setMaximumFractionDigits(2);

    initComponents(parent, style);    
  } 
  
  
  public void setMapPanel(MapPanel new_map_panel) {
    this.map_panel = new_map_panel;
  }

  
  // class that manages a slider with a label
  abstract class RenderSlider {
    Slider slider = null;
    Label label = null;
    Composite composite = null;
    
    
    /**
     * Creates a row composite that holds a value label and a slider. The label starts at "1.00",
     * which matches the factor a QualitySlider produces at its initial position.
     */
    RenderSlider(Composite parent, int min, int max, int init, int step) {
      composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new RowLayout());
      
      label = new Label(composite, SWT.NONE);
      label.setText("1.00");
      
      slider = new Slider(composite, SWT.HORIZONTAL);
      slider.setMinimum(min);
      // An SWT slider cannot select past maximum minus thumb, so the thumb width is added to let
      // the selection reach max; with max 200 and thumb 10, maximum becomes 210 and selections run
      // from 0 to 200.
      slider.setMaximum(max + slider.getThumb());
      slider.setSelection(init);
      slider.setIncrement(step);
      slider.setPageIncrement(step*5);
      
      slider.addSelectionListener(
          new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
              // Dragging (detail DRAG) pauses loading and turns on fast rendering so updates keep
              // up with the mouse. A release (NONE) or an arrow or page step turns loading and
              // full rendering back on. Any other detail is ignored.
              switch (event.detail) {
              case SWT.DRAG:
                // slow responding visuals
                map_panel.getMapNavigator().enableLoading(false);
                map_panel.getMapComponent().getRenderContext().setFastRendering(true);
                adjustMapComponent(map_panel.getMapComponent(), slider.getSelection());
                break;
                
              case SWT.NONE: 
              case SWT.ARROW_DOWN: 
              case SWT.ARROW_UP: 
              case SWT.PAGE_DOWN: 
              case SWT.PAGE_UP:
                // the request for a full redraw
                map_panel.getMapNavigator().enableLoading(true);
                map_panel.getMapComponent().getRenderContext().setFastRendering(false);
                adjustMapComponent(map_panel.getMapComponent(), slider.getSelection());
                break;

              default:
                break;
              }

            }
        }
      );

    }
    
    
    public Composite getComposite() {
      return(composite);
    }
    
    
    /**
     * Called with the current selection after the rendering mode has been set; subclasses turn the
     * raw position into a map setting and update the label.
     */
    public abstract void adjustMapComponent(MapComponent map_component, int value);
    
    
  }
  
  
  /**
   * A slider with range 0..200 that starts at 100 and steps by 1, whose position becomes a scale
   * factor for the transformation.
   */
  abstract class QualitySlider extends RenderSlider {
    
    public QualitySlider(Composite parent) {
      super(parent, 0, 200, 100, 1);
    }


    public void adjustMapComponent(MapComponent map_component, int value) {
      DrawPointTransformation transform = map_component.getMapNavigator().getTransformation();
      
      // calculate value as an exponential curve
      double dvalue = Math.exp(Math.log(4.0)*0.01*(slider.getSelection()-100));

      // The adjusted transformation is written back through setTransformation so the navigator
      // applies the new factor.
      adjustTransformation(transform, dvalue);
      map_panel.getMapNavigator().setTransformation(transform);
      label.setText(format_2.format(dvalue));    
    }
    
    
    public abstract void adjustTransformation(DrawPointTransformation transform, double value);
    
  }
  

	public Composite getComposite() {
		return composite;
	}


  public void initComponents(Composite parent, int style) {
    composite = new Composite(parent, style);

    FormLayout layout = new FormLayout();
    layout.marginTop = 5;
    layout.marginLeft = 5;
    layout.marginRight = 5;
    layout.marginBottom = 5;
    composite.setLayout(layout);
    
    
    // create the slider for the perspective    
    Label persp_label = new Label(composite, SWT.NONE);
    persp_label.setText("Perspective:");        
    
    // Range 0..100, starting at 0.
    RenderSlider persp_slider = new RenderSlider(composite, 0, 100, 0, 1) {
      public void adjustMapComponent(MapComponent map_component, int value) {
        // calculate value as an exponential curve
        double dvalue = Math.exp(Math.log(10.0)*0.01*slider.getSelection())-1.0;
        map_component.setPerspective(dvalue);        
        label.setText(format_2.format(dvalue));
        
        map_component.requestMapUpdate();
      }
    };  
    // Replaces the default "1.00" text, because perspective starts at 0.
    persp_slider.label.setText(format_2.format(0.0));
    
    // Each label is attached below the previous slider with a 5 pixel gap, and each slider
    // composite sits below its label, indented to 10% of the panel width.
    FormData form_data = new FormData();
    form_data.top = new FormAttachment(0);
    form_data.left = new FormAttachment(0);
    persp_label.setLayoutData(form_data);
    
    form_data = new FormData();
    form_data.top = new FormAttachment(persp_label, 0);
    form_data.left = new FormAttachment(10);
    persp_slider.getComposite().setLayoutData(form_data);
    

    // create the slider for the magnification
    Label mag_label = new Label(composite, SWT.NONE);
    mag_label.setText("Magnification:");
    
    RenderSlider mag_slider = new QualitySlider(composite) {
      public void adjustTransformation(DrawPointTransformation transform, double value) {
        transform.setMagnification(value);
      }
    };  
    
    form_data = new FormData();
    form_data.top = new FormAttachment(persp_slider.getComposite(), 5);
    form_data.left = new FormAttachment(0);
    mag_label.setLayoutData(form_data);
    
    form_data = new FormData();
    form_data.top = new FormAttachment(mag_label, 0);
    form_data.left = new FormAttachment(10);
    mag_slider.getComposite().setLayoutData(form_data);


    // create the slider for the detail
    Label detail_label = new Label(composite, SWT.NONE);
    detail_label.setText("Detail:");
    
    RenderSlider detail_slider = new QualitySlider(composite) {
      public void adjustTransformation(DrawPointTransformation transform, double value) {
        transform.setDetail(value);
      }
    };  
    
    form_data = new FormData();
    form_data.top = new FormAttachment(mag_slider.getComposite(), 5);
    form_data.left = new FormAttachment(0);
    detail_label.setLayoutData(form_data);
    
    form_data = new FormData();
    form_data.top = new FormAttachment(detail_label, 0);
    form_data.left = new FormAttachment(10);
    detail_slider.getComposite().setLayoutData(form_data);


    // create the slider for the quality
    Label quality_label = new Label(composite, SWT.NONE);
    quality_label.setText("Quality:");
    
    RenderSlider quality_slider = new QualitySlider(composite) {
      public void adjustTransformation(DrawPointTransformation transform, double value) {
        transform.setQuality(value);
      }
    };  
    
    form_data = new FormData();
    form_data.top = new FormAttachment(detail_slider.getComposite(), 5);
    form_data.left = new FormAttachment(0);
    quality_label.setLayoutData(form_data);
    
    form_data = new FormData();
    form_data.top = new FormAttachment(quality_label, 0);
    form_data.left = new FormAttachment(10);
    quality_slider.getComposite().setLayoutData(form_data);


    // create the buttons that selects fast or slow visuals
    Button button = new Button(composite, SWT.CHECK);
	button.setSelection(false);
    button.setText("Fast animation");
    button.addSelectionListener(
        new SelectionAdapter() {           
	        public void widgetSelected(SelectionEvent e) {
              boolean enabled = ((Button)e.widget).getSelection();              
              map_panel.getMapRenderable().enableMapBufferAnimation(enabled);
	        }
        }
    );    
    
    form_data = new FormData();
    form_data.top = new FormAttachment(quality_slider.getComposite(), 5);
    form_data.left = new FormAttachment(0);
    button.setLayoutData(form_data);
        
  }
  
  
  /**
   * "2.5km" gives 2500.0 and "300m" gives 300.0. "km" is tested first because it also ends in "m".
   * A string without either unit throws, and a non-numeric prefix makes parseDouble throw
   * NumberFormatException.
   */
  protected double stringToMetricSize(String size_string) throws Exception {
    double metres;
    
    if(size_string.endsWith("km")) {
      metres = 1000.0*Double.parseDouble(
          size_string.substring(0, size_string.length() - 2)
      );
    } else {
      if(size_string.endsWith("m")) {
        metres = Double.parseDouble(
            size_string.substring(0, size_string.length() - 1)
        );
      } else {
        throw new Exception("unknown or missing unit in metric size string");
      }
    }
    
    return(metres);
  }
  
  
  /**
   * Sizes of 1000 or more switch to km. Adding 0.5 before the int cast rounds half up, so 1500
   * gives "2km", 999.6 gives "1000m" and 42.4 gives "42m".
   */
  protected String metricSizeToString(double size) {
    String unit = "m";
    if(size >= 1000.0) {
      unit = "km";
      size /= 1000.0;
    }
    
    return(Integer.toString((int) (0.5+size)) + unit);
  }

}
