/*
 * A form screen that builds one certificate request as a JSON body and submits it in two chained
 * HTTP calls. The fields `json`, `doc` and `file` are shared by all the methods. Each document
 * button first finds or creates that document's entry in `json` and points `doc` at it. It then
 * opens the camera or an image picker, and `onActivityResult` stores the chosen image, rotated,
 * scaled to 600x800 and Base64-encoded JPEG, into `doc`. `enviar` checks the text fields, the
 * three documents and the two checkboxes, then calls `login`. `res` takes the login token into
 * `crearSolicitud`, which fills in the rest of `json`, posts it, and on success finishes the
 * screen with `RESULT_OK`.
 */
package bo.gob.adsib.fido_android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuevaSolicitudActivity extends ServiceActivity {
    /**
     * Name of the photo file inside the foto directory. The document handlers set it before
     * `capturar`, the camera writes to it, and case 1 of `onActivityResult` reads it back.
     */
    protected String file;
    /**
     * `json` is the whole request body and lives for the life of the screen. `doc` is the entry
     * inside `json.datos_certificado.documentos` that the next image result writes into. It is the
     * same object held by the array, so writing to it changes `json`.
     */
    protected JSONObject json, doc;
    /**
     * Token read from the login response. `crearSolicitud` sends it with the request.
     */
    private String token;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_solicitud);

        Spinner spinner = findViewById(R.id.spiner_agencia);
        spinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{"ADSIB"}));

        spinner = findViewById(R.id.spiner_uso);
        // The position in this list becomes `id_modo_uso` in `crearSolicitud` as position+1, so
        // "FIRMA SIMPLE" sends "1" and "FIRMA AUTOMATICA" sends "2". Reordering the list changes
        // what is sent.
        spinner.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,new String[]{"FIRMA SIMPLE","FIRMA AUTOMATICA"}));

        // Starts empty. The handlers add documents, and `crearSolicitud` adds the ids, the invoice
        // and the attributes.
        json = new JSONObject();
    }

    /**
     * Opens the camera with request code 1 when both permissions are granted. Without them, it
     * shows a snackbar whose action asks for both permissions with request code 21.
     */
    public void capturar(View view){
        // 0 tiene los permisos , -1 no
        if(ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED){
            // `onActivityResult` case 1 builds this same path again to read the photo, so the two
            // paths must be changed together.
            File fotoDir = new File(Environment.getExternalStorageDirectory().toString()+"/adsib/foto/");
            if(!fotoDir.exists())
                if(!fotoDir.mkdirs())
                    Snackbar.make(view,"No se pudo crear el directorio.",Snackbar.LENGTH_LONG).show();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // `EXTRA_OUTPUT` makes the camera write the full-size image to this file instead of
            // returning a thumbnail. The authority string must match a FileProvider declared in
            // the manifest, or `getUriForFile` throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "bo.gob.adsib.fido_android", new File(fotoDir,file)));
            startActivityForResult(intent,1);
        }else{
            Snackbar.make(view,"No tiene permiso para documentos.",Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(NuevaSolicitudActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }

    /**
     * Same permission gate as `capturar`, but it opens a chooser for any image with request code
     * 54. The picked image is read through its content URI, so `file` is not used on this path.
     */
    public void recuperar(View view){
        // 0 tiene los permisos , -1 no
        if(ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED){
            File fotoDir = new File(Environment.getExternalStorageDirectory().toString()+"/adsib/foto/");
            if(!fotoDir.exists())
                if(!fotoDir.mkdirs())
                    Snackbar.make(view,"No se pudo crear el directorio.",Snackbar.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,"Seleccionar imagen"),54);
        }else{
            // Anchored to the `check_tipo` view rather than to the tapped view.
            Snackbar.make(findViewById(R.id.check_tipo),"No tiene permiso para documentos.",Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(NuevaSolicitudActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            if(resultCode == RESULT_OK){
                Bitmap bitmap = null;
                switch (requestCode){
                    case 1:
                        File foto = new File(Environment.getExternalStorageDirectory().toString()+"/adsib/foto/"+file);
                        if(foto.exists())
                            bitmap = BitmapFactory.decodeFile(foto.getAbsolutePath());
                        break;
                    case 54:
                        // Opens the picked URI read-only. The descriptor is closed right after
                        // decoding.
                        ParcelFileDescriptor parcelFileDescriptor = MyApplication.getContext().getContentResolver().openFileDescriptor(data.getData(), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(fileDescriptor));
                        parcelFileDescriptor.close();
                        break;
                }
                if(bitmap != null){
                    // A landscape image is turned 90 degrees about its centre so it comes out
                    // portrait. For example, 4000x3000 becomes 3000x4000 before scaling.
                    if(bitmap.getWidth() > bitmap.getHeight()){
                        Matrix matrix = new Matrix();
                        matrix.setRotate(90,bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);
                        bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(), matrix,true);
                    }
                    // Always scales to exactly 600x800, whatever the aspect ratio. A 3000x4000
                    // image keeps its 3:4 shape, while a 1080x1920 image is squashed vertically.
                    bitmap = Bitmap.createScaledBitmap(bitmap,600,800,true);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    // JPEG at quality 75 keeps the encoded payload small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG,75,outputStream);
                    byte[] bytes = outputStream.toByteArray();

                    // `Base64.DEFAULT` inserts line breaks in the output. Using `put` replaces any
                    // earlier image, so taking a photo again or picking again overwrites it.
                    doc.put("archivo_base64",Base64.encodeToString(bytes,Base64.DEFAULT));
                }
            }
        }catch(JSONException | IOException e){
            Snackbar.make(findViewById(R.id.check_tipo),e.getMessage(),Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Camera path for document id 1. All six document handlers run the same steps: make sure the
     * documents array exists, find or create the entry for their id, set `file`, and launch. They
     * differ only in the id, the name, the file name and camera versus picker.
     */
    public void fotoCI(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            // Cleared so that an entry left over from the last button is never reused for another
            // id.
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                // An entry without `id_par_doc` throws here. The empty catch then swallows the
                // error and nothing is launched.
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 1){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",1);
                doc.put("nombre","Fotocopia de Documento de Identidad");
                // The entry is added before any image exists. It gets `archivo_base64` only if the
                // result comes back OK.
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "ci.jpg";
            capturar(view);
        }catch(JSONException e){
        }
    }

    /**
     * Picker path for id 1. It shares its entry with `fotoCI`, so a photo and a picked file
     * replace each other.
     */
    public void archivoCI(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 1){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",1);
                doc.put("nombre","Fotocopia de Documento de Identidad");
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "ci.jpg";
            recuperar(view);
        }catch(JSONException e){
        }
    }

    /**
     * Camera path for id 3, saved as carta.jpg.
     */
    public void fotoCarta(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 3){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",3);
                doc.put("nombre","Carta o Nota de Solicitud firmada por la MAE o Representante Legal");
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "carta.jpg";
            capturar(view);
        }catch(JSONException e){
        }
    }

    /**
     * Picker path for id 3. It shares its entry with `fotoCarta`.
     */
    public void archivoCarta(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 3){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",3);
                doc.put("nombre","Carta o Nota de Solicitud firmada por la MAE o Representante Legal");
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "carta.jpg";
            recuperar(view);
        }catch(JSONException e){
        }
    }

    /**
     * Camera path for id 4, saved as nit.jpg.
     */
    public void fotoNit(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 4){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",4);
                doc.put("nombre","Fotocopia del Número de Identificación Tributaria (NIT)");
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "nit.jpg";
            capturar(view);
        }catch(JSONException e){
        }
    }

    /**
     * Picker path for id 4. It shares its entry with `fotoNit`.
     */
    public void archivoNit(View view){
        try{
            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());
            if(!json.getJSONObject("datos_certificado").has("documentos"))
                json.getJSONObject("datos_certificado").put("documentos",new JSONArray());
            JSONArray jsonArray = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            doc = null;
            for(int i=0;i<jsonArray.length();i++){
                if(jsonArray.getJSONObject(i).getInt("id_par_doc") == 4){
                    doc = jsonArray.getJSONObject(i);
                    break;
                }
            }
            if(doc == null){
                doc = new JSONObject();
                doc.put("id_par_doc",4);
                doc.put("nombre","Fotocopia del Número de Identificación Tributaria (NIT)");
                json.getJSONObject("datos_certificado").getJSONArray("documentos").put(doc);
            }
            file = "nit.jpg";
            recuperar(view);
        }catch(JSONException e){
        }
    }

    /**
     * First step of the submit chain. `afterRequest` is set to TOKEN before the call so that `res`
     * knows the response is the login reply. Orientation stays locked until the chain ends, and it
     * is unlocked here only if building the body fails.
     */
    public void login(){
        afterRequest = AfterRequest.TOKEN;
        try{
            lockOrientation();
            JSONObject object = new JSONObject();
            object.put("username",MyApplication.getUserSolicitud());
            object.put("password",MyApplication.getPassSolicitud());
            (new AsyncRequest()).execute(MyApplication.getUrlSolicitud()+"/login","POST",object.toString());
        }catch (JSONException e){
            unlockOrientation();
        }
    }

    /**
     * Second step, called from `res` once a token exists. It adds the fixed ids, the invoice and
     * the two attribute arrays to `json`, then posts the whole body with the token.
     */
    public void crearSolicitud(){
        afterRequest = AfterRequest.CREAR_SOLICITUD;
        try{
            json.put("id_ar","1");
            json.put("id_par_cert","1");
            json.put("id_seguridad","2");
            Spinner spinner = findViewById(R.id.spiner_uso);
            // Position 0 becomes "1", matching the order of the usage spinner.
            json.put("id_modo_uso",""+(spinner.getSelectedItemPosition()+1));
            json.put("id_medio","2");
            json.put("con_token", false);

            JSONObject object = new JSONObject();
            object.put("nit",((EditText) findViewById(R.id.edit_nit_factura)).getText());
            object.put("razon_social",((EditText) findViewById(R.id.edit_razon_social_factura)).getText());
            json.put("factura",object);

            if(!json.has("datos_certificado"))
                json.put("datos_certificado",new JSONObject());

            // A fresh array replaces the old one on each call, so submitting again after an error
            // does not duplicate the attributes. `factura` and `atributos_sol` are replaced the
            // same way.
            json.getJSONObject("datos_certificado").put("atributos",new JSONArray());
            EditText editText = findViewById(R.id.edit_nit_csr);
            // Tiene valor el nit
            if(editText.getText().length()>0){
                object = new JSONObject();
                object.put("id_par_x509",9);
                object.put("desc","NIT de la Entidad o Empresa como dato para el Certificado");
                object.put("regexp","adasda");
                object.put("requerido",false);
                object.put("max_length",64);
                object.put("valor",editText.getText());
                json.getJSONObject("datos_certificado").getJSONArray("atributos").put(object);
            }

            editText = findViewById(R.id.edit_cargo_csr);
            object = new JSONObject();
            object.put("id_par_x509",8);
            object.put("desc","Nombre de cargo");
            object.put("regexp","adasda");
            object.put("requerido",true);
            object.put("max_length",64);
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos").put(object);

            editText = findViewById(R.id.edit_org_csr);
            object = new JSONObject();
            object.put("id_par_x509",7);
            object.put("desc","Unidad Organizativa");
            object.put("regexp","adasda");
            object.put("requerido",true);
            object.put("max_length",64);
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos").put(object);

            editText = findViewById(R.id.edit_entidad_csr);
            object = new JSONObject();
            object.put("id_par_x509",5);
            object.put("desc","Nombre de la entidad");
            object.put("regexp","adasda");
            object.put("requerido",true);
            object.put("max_length",64);
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos").put(object);

            json.getJSONObject("datos_certificado").put("atributos_sol",new JSONArray());
            editText = findViewById(R.id.edit_cargo_representante);
            object = new JSONObject();
            object.put("id_par_cattr",1);
            object.put("etiqueta","Cargo del Representante Legal");
            object.put("requerido",true);
            object.put("tipo","text");
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos_sol").put(object);

            editText = findViewById(R.id.edit_representante);
            object = new JSONObject();
            object.put("id_par_cattr",2);
            object.put("etiqueta","Nombre del Representante Legal");
            object.put("requerido",true);
            object.put("tipo","text");
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos_sol").put(object);

            editText = findViewById(R.id.edit_cite);
            object = new JSONObject();
            object.put("id_par_cattr",3);
            object.put("etiqueta","CITE del Documento de Acreditación del Representante Legal");
            object.put("requerido",true);
            object.put("tipo","text");
            object.put("valor",editText.getText());
            json.getJSONObject("datos_certificado").getJSONArray("atributos_sol").put(object);


            DatePicker datePicker = findViewById(R.id.date_picker_fecha);
            object = new JSONObject();
            object.put("id_par_cattr",4);
            object.put("etiqueta","Fecha de emisión del Documento de Acreditación del Representante Legal");
            object.put("requerido",true);
            object.put("tipo","date");
            // DatePicker cuenta los meses desde 0
            object.put("valor",datePicker.getDayOfMonth()+"/"+(datePicker.getMonth()+1)+"/"+datePicker.getYear());
            json.getJSONObject("datos_certificado").getJSONArray("atributos_sol").put(object);

            afterRequest = AfterRequest.CREAR_SOLICITUD;
            (new AsyncRequest()).execute(MyApplication.getUrlSolicitud()+"/sig/solicitar_cert","POST",json.toString(),token);

        }catch (JSONException e){}
    }

    @Override
    public void res(JSONObject response){
        try{
            if(response.getInt("code")/100 == 2){
                switch (afterRequest){
                    // No unlockOrientation here, because the chain goes straight on into crearSolicitud
                    // with the new token.
                    case TOKEN:
                        // A missing `data` or `token` throws, and the catch shows the message and
                        // unlocks orientation.
                        token = response.getJSONObject("data").getString("token");
                        crearSolicitud();
                        break;
                    case CREAR_SOLICITUD:
                        unlockOrientation();
                        // Tells the calling screen that the request was created.
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                }
            }else{
                // On a non-2xx code, the server's `data.message` is shown, and the chain stops.
                Snackbar.make(findViewById(R.id.edit_nit_factura),response.getJSONObject("data").getString("message"),Snackbar.LENGTH_LONG).show();
                unlockOrientation();
            }
        }catch (JSONException e){
            Snackbar.make(findViewById(R.id.edit_nit_factura),e.getMessage(),Snackbar.LENGTH_LONG).show();
            unlockOrientation();
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a snackbar. The invoice NIT
     * needs at least 5 characters, and the other required fields need any text. The optional CSR
     * NIT is not checked.
     */
    public void enviar(View view){
        EditText editText = findViewById(R.id.edit_nit_factura);
        if(editText.getText().length()<5){
            Snackbar.make(view,"Por favor introduzca un NIT válido para su factura.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_razon_social_factura);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca una razón social para su factura.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_cargo_csr);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca su cargo para la solicitud del certificado.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_org_csr);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca la unidad organizacional donde trabaja.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_entidad_csr);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca la entidad donde trabaja.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_cargo_representante);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca el cargo del representante legal.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_representante);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca el nombre del representante legal.",Snackbar.LENGTH_LONG).show();
            return;
        }

        editText = findViewById(R.id.edit_cite);
        if(editText.getText().length()==0){
            Snackbar.make(view,"Por favor introduzca el cite de la nota emitida por representante legal.",Snackbar.LENGTH_LONG).show();
            return;
        }

        try{
            // No documents array means no document button has been tapped yet.
            if(!json.has("datos_certificado") || !json.getJSONObject("datos_certificado").has("documentos")){
                Snackbar.make(view,"Por favor anexar los documentos solicitados.",Snackbar.LENGTH_LONG).show();
                return;
            }
            // Each handler looks up its entry by id_par_doc before adding one, so there is at most
            // one entry per id. A count of 3 means ids 1, 3 and 4 are all present. Entries are
            // added when a capture or pick starts, so an entry without archivo_base64 is one whose
            // capture was cancelled, and it counts as missing.
            JSONArray documentos = json.getJSONObject("datos_certificado").getJSONArray("documentos");
            boolean anexados = documentos.length() == 3;
            for(int i=0;i<documentos.length();i++)
                anexados = anexados && documentos.getJSONObject(i).has("archivo_base64");
            if(!anexados){
                Snackbar.make(view,"Por favor anexar todos los documentos solicitados.",Snackbar.LENGTH_LONG).show();
                return;
            }
        }catch(JSONException e){
            Snackbar.make(view,e.getMessage(),Snackbar.LENGTH_LONG).show();
            return;
        }

        // Both the certificate-type box and the terms box must be ticked before anything is sent.
        CheckBox checkBox = findViewById(R.id.check_tipo);
        if(checkBox.isChecked()){
            checkBox = findViewById(R.id.check_terminos);
            if(checkBox.isChecked()){
                // Starts `login`, then `res` with TOKEN, then `crearSolicitud`, then `res` with
                // CREAR_SOLICITUD.
                login();
            }else{
                Snackbar.make(view,"Para poder continuar, es necesario aceptar los Términos y Condiciones.",Snackbar.LENGTH_LONG).show();
            }
        }else{
            Snackbar.make(view,"Para poder continuar, es necesario verificar el tipo de certificado que se está solicitando.",Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes without `setResult`, so the caller gets the default `RESULT_CANCELED`. Everything
     * collected in `json` is discarded.
     */
    public void cancelar(View view){
        finish();
    }
}
