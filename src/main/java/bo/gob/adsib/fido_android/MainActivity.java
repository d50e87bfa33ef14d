/*
 * Main screen with three tabs in a ViewPager (documents, configuration, key) and three floating
 * buttons whose actions change with the selected tab. Most actions run in two steps: the caller
 * stores a marker in afterPassword or afterMessage and opens a prompt, then onPassword, onSi or
 * onNo switch on that marker to finish the job. File pickers return through onActivityResult by
 * request code, and the firmar, enviar, descargar and validar results arrive in the result
 * callbacks, which update the document list. On launch it also handles an incoming URI with a
 * download url and looks for root binaries.
 */
package bo.gob.adsib.fido_android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import bo.gob.adsib.fido_android.Util.Token;
import bo.gob.adsib.fido_android.Util.Validar;
import bo.gob.adsib.fido_android.adapters.TabAdapterEvents;
import bo.gob.adsib.fido_android.adapters.TabPagerAdapter;
import bo.gob.adsib.fido_android.fragments.ClaveFragment;
import bo.gob.adsib.fido_android.fragments.DocumentoFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the prompts (password, pregunta, mensaje) and the firmar, enviar, descargar and validar
 * helpers from ValidarActivity, and overrides its callbacks to react to what they return.
 */
public class MainActivity extends ValidarActivity{

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * A value of -1 makes the FIRMAR branch process every listed document. Any other value picks
     * one entry of the document list, which view() also uses, so it must then be a valid position
     * in that list.
     */
    public int index=-1;
    /**
     * Selects the branch onPassword runs. It must be set just before each prompt, because a value
     * left over from an earlier action would complete the wrong operation.
     */
    public ServiceActivity.AfterPassword afterPassword;
    /**
     * Selects what onSi and onNo do. It is set before each pregunta call: SALIR for the root
     * warning and OMITIR for overwriting a current certificate.
     */
    public ServiceActivity.AfterMessage afterMessage;
    /**
     * Holds the fragments. The getClaveFragment and getDocumentoFragment results are cast to their
     * concrete types wherever this class calls them.
     */
    private TabPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.tab_layout);
        // The tab order matters: positions 0, 1 and 2 are hard-coded in every switch below, in
        // onCreateOptionsMenu and in the removeTabAt(2) calls.
        tabLayout.addTab(tabLayout.newTab().setText("Documentos"));
        tabLayout.addTab(tabLayout.newTab().setText("Configuración"));
        tabLayout.addTab(tabLayout.newTab().setText("Clave"));

        viewPager = findViewById(R.id.pager);
        // The adapter gets the count while all three tabs are present, before the key tab may be
        // removed further down.
        adapter = new TabPagerAdapter(getSupportFragmentManager(),tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Primary button: tab 0 picks a PDF, tab 1 saves the configuration, and tab 2
                // saves the key, passing the current solicitud setting.
                switch(tabLayout.getSelectedTabPosition())
                {
                    case 0:agregar(view);break;
                    case 1:guardar(view);break;
                    case 2:guardarClave(view,MyApplication.isSolicitud());break;
                }
            }
        });

        final FloatingActionButton fab2 = findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Secondary button. Tab 0 clears the list. On tab 2 in solicitud mode, it opens
                // SolicitudesActivity when a token exists and otherwise starts the save-key flow
                // with solicitud true. Outside solicitud mode it runs csr(). Tab 1 has no case,
                // and the button is hidden there.
                switch(tabLayout.getSelectedTabPosition())
                {
                    case 0:limpiar(view);break;
                    case 2:
                        if(MyApplication.isSolicitud())
                        {
                            if(Token.exists())
                            {
                                Intent intent=new Intent(MainActivity.this,SolicitudesActivity.class);
                                startActivity(intent);
                            }
                            else
                                guardarClave(view,true);
                        }
                        else
                            csr();break;
                }
            }
        });

        final FloatingActionButton fab3 = findViewById(R.id.fab3);
        fab3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Third button, visible only on the key tab. In solicitud mode it opens the
                // request list. Otherwise it opens the certificate picker, but only if read
                // permission is already granted; if not, it offers a Snackbar action that requests
                // the permission.
                if(MyApplication.isSolicitud())
                {
                    Intent intent=new Intent(MainActivity.this,SolicitudesActivity.class);
                    startActivity(intent);
                }
                else
                {
                    if(ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
                        certificado();
                    else
                    {
                        Snackbar.make(findViewById(R.id.fab),"No tiene permiso para leer el certificado.",Snackbar.LENGTH_LONG)
                                .setAction("Solicitar",new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},21);
                                    }
                                }).show();
                    }
                }
            }
        });

        // Keeps both widgets in step: a swipe selects the matching tab, and selecting a tab sets
        // the page through the listener below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
                // setCurrentItem runs first, so the invalidateOptionsMenu call rebuilds the menu
                // with the page number of the newly selected tab.
                invalidateOptionsMenu();
                switch(tab.getPosition())
                {
                    case 0:
                        fab.setImageResource(android.R.drawable.ic_menu_add);
                        fab2.setVisibility(View.VISIBLE);
                        fab2.setImageResource(android.R.drawable.ic_menu_delete);
                        fab3.setVisibility(View.GONE);
                        break;
                    case 1:
                        fab.setImageResource(android.R.drawable.ic_menu_save);
                        fab2.setVisibility(View.GONE);
                        fab3.setVisibility(View.GONE);
                        // When a configuration password exists, opening this tab asks for it under
                        // CONFIG. A wrong entry sends the user back to tab 0.
                        if(MyApplication.getConfigPass()!=null)
                        {
                            afterPassword=ServiceActivity.AfterPassword.CONFIG;
                            passwordConf("");
                        }
                        break;
                    case 2:
                        fab.setImageResource(android.R.drawable.ic_menu_save);
                        fab2.setVisibility(View.VISIBLE);
                        fab2.setImageResource(android.R.drawable.ic_menu_more);
                        fab3.setVisibility(View.VISIBLE);
                        ((ClaveFragment)adapter.getClaveFragment()).limpiar();
                        if(new File(getFilesDir()+"/keyStore.pfx").exists())
                        {
                            afterPassword=ServiceActivity.AfterPassword.ABRIR;
                            password();
                        }
                        else
                        {
                            String err=((ClaveFragment)adapter.getClaveFragment()).abrir(null);
                            if(err!=null)
                            {
                                tabLayout.getTabAt(0).select();
                                Snackbar.make(findViewById(R.id.fab),err,Snackbar.LENGTH_LONG).show();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab){}

            @Override
            public void onTabReselected(TabLayout.Tab tab){}
        });

        // The key tab is shown only in movil mode. Index 2 is correct because Clave was added
        // last.
        if(!MyApplication.isMovil())
            tabLayout.removeTabAt(2);
        // Keeps the tab count in line when the movil setting changes. The count checks stop
        // duplicates: a tab is added only when there are exactly 2 and removed only when there are
        // 3.
        MyApplication.setTabAdapterEvents(new TabAdapterEvents()
        {
            @Override
            public void onMovilChangeEvent(boolean movil)
            {
                if(movil)
                {
                    if(tabLayout.getTabCount()==2)
                        tabLayout.addTab(tabLayout.newTab().setText("Clave"));
                }
                else
                {
                    if(tabLayout.getTabCount()==3)
                        tabLayout.removeTabAt(2);
                }
            }
        });

        // The launch URI chooses the download call. With url, token and urlpost it calls descargar
        // with three arguments. With url and token it calls the two-argument form, and with url
        // alone the one-argument form. Without url it does nothing. Both write-storage and
        // internet permission must already be granted.
        Intent intent=getIntent();
        Uri data=intent.getData();
        if (data!=null)
        {
            if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
            {
                // The adsib folder on external storage must exist before downloading. Both this
                // return and the one for a missing url also skip the root check at the end of
                // onCreate.
                File carpeta=new File(Environment.getExternalStorageDirectory()+"/adsib/");
                if (!carpeta.exists())
                    if (!carpeta.mkdirs())
                    {
                        Snackbar.make(findViewById(R.id.fab),"No se pudo crear la carpeta adsib.",  Snackbar.LENGTH_LONG).show();
                        return;
                    }
                if (!data.getQueryParameterNames().contains("url"))
                    return;
                if (data.getQueryParameterNames().contains("token"))
                {
                    if (data.getQueryParameterNames().contains("urlpost"))
                        descargar(data.getQueryParameter("url"),data.getQueryParameter("token"),data.getQueryParameter("urlpost"));
                    else
                        descargar(data.getQueryParameter("url"),data.getQueryParameter("token"));
                }
                else
                    descargar(data.getQueryParameter("url"));
            } else
            {
                Snackbar.make(findViewById(R.id.fab), "No tiene permiso para descargar el PDF.", Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                    }
                }).show();
            }
        }



        // If su or busybox is found as an executable in a common system path, the user is asked
        // whether to continue. Marked SALIR, answering no closes the activity.
        if (checkForBinary("su") || checkForBinary("busybox"))
        {
            afterMessage=ServiceActivity.AfterMessage.SALIR;
            pregunta("El dispositivo se encuentra rooteado.\n¿Desea continuar bajo su propio riesgo?");
        }
    }

    /**
     * Joins each candidate directory with the file name, for example /system/xbin/ plus su gives
     * /system/xbin/su. It returns true at the first file that exists and is executable, and false
     * once the list runs out.
     */
    private boolean checkForBinary(String filename)
    {

        String[] pathSystemDir = {"/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/", "/system/app/Superuser.apk", "/cache", "/data", "/dev"};
        for (String pathDir : pathSystemDir)
        {
            File f = new File(pathDir, filename);
            if (f.exists() && f.canExecute())
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main,menu);

        // Sets each item's visibility from the current page, which the tab listener updated just
        // before calling invalidateOptionsMenu.
        switch(viewPager.getCurrentItem())
        {
            case 0:
                menu.findItem(R.id.action_sign).setVisible(true);
                menu.findItem(R.id.action_settings).setVisible(true);
                menu.findItem(R.id.action_import).setVisible(false);
                menu.findItem(R.id.action_change_pass).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(true);
                break;
            case 1:
                menu.findItem(R.id.action_sign).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(false);
                menu.findItem(R.id.action_import).setVisible(false);
                menu.findItem(R.id.action_change_pass).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                break;
            case 2:
                menu.findItem(R.id.action_sign).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(true);
                menu.findItem(R.id.action_import).setVisible(true);
                menu.findItem(R.id.action_change_pass).setVisible(true);
                menu.findItem(R.id.action_share).setVisible(false);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // There is no return here, so selecting settings switches to tab 1 and then still reaches
        // the super call at the end.
        if(id==R.id.action_settings)
            tabLayout.getTabAt(1).select();
        if(id==R.id.action_sign)
        {
            tabLayout.getTabAt(0).select();
            // With no documents, the message offers an action that opens the PDF picker directly.
            // Signing needs both write-storage and internet permission.
            if(((DocumentoFragment)adapter.getDocumentoFragment()).getDocs().size()==0)
                Snackbar.make(findViewById(R.id.fab),"Debe agregar documentos.",Snackbar.LENGTH_LONG).setAction("Agregar",new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        agregar(v);
                    }
                }).show();
            else
            {
                if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET)==PackageManager.PERMISSION_GRANTED)
                {
                    // Resets to -1 so the FIRMAR branch signs the whole list and not a single
                    // entry left from earlier use.
                    index=-1;
                    afterPassword=ServiceActivity.AfterPassword.FIRMAR;
                    passwordBlock();
                }
                else
                {
                    Snackbar.make(findViewById(R.id.fab),"No tiene permiso para leer el PDF.",Snackbar.LENGTH_LONG)
                            .setAction("Solicitar",new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.INTERNET},21);
                                }
                            }).show();
                }
            }
            return true;
        }
        if(id==R.id.action_import)
        {
            // Request code 56 sends the chosen PKCS#12 file to the REMPLAZAR password step.
            Intent chooseFile=new Intent().setType("application/x-pkcs12").addCategory(Intent.CATEGORY_OPENABLE).setAction(Intent.ACTION_GET_CONTENT);
            Intent intent=Intent.createChooser(chooseFile,"Seleccionar Token");
            startActivityForResult(intent,56);
            return true;
        }
        if(id==R.id.action_change_pass)
        {
            // Changing the PIN needs an existing token. The chosen item then continues to the
            // share check and the super call.
            if(Token.exists())
            {
                afterPassword=ServiceActivity.AfterPassword.CAMBIAR;
                passwordChange();
            }
            else
                Snackbar.make(findViewById(R.id.fab),"Primero debe crear un token.",Snackbar.LENGTH_LONG).show();
        }
        if(id==R.id.action_share)
        {
            // Each stored document string is parsed back into a Uri, and all of them are sent in
            // one ACTION_SEND_MULTIPLE intent typed as PDF.
            ArrayList<String> docs=((DocumentoFragment)adapter.getDocumentoFragment()).getDocs();
            if(docs.size()==0)
                Snackbar.make(findViewById(R.id.fab),"No existen documentos para compartir.",Snackbar.LENGTH_LONG).show();
            else
            {
                ArrayList<Uri> arrayUri=new ArrayList<>();
                for(int i=0;i<docs.size();i++)
                    arrayUri.add(Uri.parse(docs.get(i)));
                Intent shareIntent=new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
                shareIntent.setType("application/pdf");
                startActivity(shareIntent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Cancelled pickers are ignored. Code 54 validates the chosen PDF and shows any
        // exception's message. Codes 55 and 56 pass the chosen URI string to a password prompt for
        // CERTIFICADO or REMPLAZAR.
        if(resultCode==RESULT_OK)
        {
            String doc;
            switch(requestCode)
            {
                case 54:
                    try
                    {
                        validar(data.getData().toString());
                    }
                    catch(Exception e)
                    {
                        Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case 55:
                    doc=data.getData().toString();
                    afterPassword=ServiceActivity.AfterPassword.CERTIFICADO;
                    password(doc);
                    break;
                case 56:
                    doc=data.getData().toString();
                    afterPassword=ServiceActivity.AfterPassword.REMPLAZAR;
                    password(doc);
                    break;
            }
        }
    }

    public void agregar(View v)
    {
        Intent chooseFile=new Intent().setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE).setAction(Intent.ACTION_GET_CONTENT);
        Intent intent=Intent.createChooser(chooseFile,"Seleccionar pdf");
        startActivityForResult(intent,54);
    }

    public void limpiar(View v)
    {
        // Clears both the application-level state and the fragment's list, so the two stay
        // consistent.
        MyApplication.clear();
        ((DocumentoFragment)adapter.getDocumentoFragment()).limpiar();
    }

    @Override
    public void onPassword(String pass,String ...data)
    {
        // The extra strings handed to the prompt arrive in data. Each branch reads them as its
        // caller intended, such as data[0] for a picked URI or the solicitud flag.
        switch(afterPassword)
        {
            case CONFIG:
                // A correct password needs no action, since the user is already on the
                // configuration tab.
                if(!MyApplication.isConfigPass(pass))
                {
                    tabLayout.getTabAt(0).select();
                    Snackbar.make(findViewById(R.id.fab),"Contraseña incorrecta.",Snackbar.LENGTH_LONG).show();
                }
                break;
            case GUARDARCONFIG:
                // Saves the entered password as the new configuration password, then reads every
                // setting from the configuration views by id. Those views must be in the current
                // hierarchy when this runs.
                MyApplication.setConfigPass(pass);
                MyApplication.setSolicitud(((Switch)findViewById(R.id.solicitud)).isChecked());
                MyApplication.setUrlSolicitud(((EditText)findViewById(R.id.editTextUrlSolicitud)).getText().toString());
                MyApplication.setUserSolicitud(((EditText)findViewById(R.id.editTextUserSolicitud)).getText().toString());
                MyApplication.setPassSolicitud(((EditText)findViewById(R.id.editTextPassSolicitud)).getText().toString());
                MyApplication.setMovil(((Switch)findViewById(R.id.movil)).isChecked());
                MyApplication.setUrl(((EditText)findViewById(R.id.editTextUrl)).getText().toString());
                MyApplication.setToken(((EditText)findViewById(R.id.editTextToken)).getText().toString());
                MyApplication.setHsm(((Spinner)findViewById(R.id.spinerHsm)).getSelectedItem().toString());
                MyApplication.setAlias(((EditText)findViewById(R.id.editTextAlias)).getText().toString());
                MyApplication.setTimeStamp(((Switch)findViewById(R.id.timestamp)).isChecked());
                MyApplication.setUrlTS(((EditText)findViewById(R.id.editTextUrlTS)).getText().toString());
                MyApplication.setUserTS(((EditText)findViewById(R.id.editTextUserTS)).getText().toString());
                MyApplication.setPassTS(((EditText)findViewById(R.id.editTextPassTS)).getText().toString());
                Snackbar.make(findViewById(R.id.fab),"Configuración guardada.",Snackbar.LENGTH_LONG).show();
                break;
            case ABRIR:
                String error=((ClaveFragment)adapter.getClaveFragment()).abrir(pass);
                if(error!=null)
                {
                    tabLayout.getTabAt(0).select();
                    Snackbar.make(findViewById(R.id.fab),error,Snackbar.LENGTH_LONG).show();
                }
                break;
            case GUARDAR:
                try
                {
                    // If the stored token is still current under this password, the user is asked
                    // before overwriting. The password and the solicitud flag are passed along so
                    // onSi can finish the save. Otherwise the save happens at once, with data[0]
                    // parsed as the solicitud boolean.
                    if(Token.exists() && Token.vigente(pass))
                    {
                        afterMessage=ServiceActivity.AfterMessage.OMITIR;
                        pregunta("Ya se tiene un certificado vigente, si continúa será eliminado. ¿Desea continuar?",pass,data[0]);
                    }
                    else
                        ((ClaveFragment)adapter.getClaveFragment()).guardar(pass,Boolean.parseBoolean(data[0]));
                }
                catch(Token.KeyException e)
                {
                    Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                }
                break;
            case CSR:
                // Generating the CSR needs write permission and a saved key fragment. The string
                // returned by Token.csr is shown to the user.
                if(ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
                {
                    if(((ClaveFragment)adapter.getClaveFragment()).isGuardado())
                    {
                        try
                        {
                            Snackbar.make(findViewById(R.id.fab),Token.csr(pass),Snackbar.LENGTH_LONG).show();
                        }
                        catch(Token.KeyException e)
                        {
                            Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                        }
                    }
                    else
                        Snackbar.make(findViewById(R.id.fab),"Primero debe guardar los cambios.",Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    Snackbar.make(findViewById(R.id.fab),"No tiene permiso para escribir el CSR.",Snackbar.LENGTH_LONG)
                            .setAction("Solicitar",new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},21);
                                }
                            }).show();
                }
                break;
            case CERTIFICADO:
                try
                {
                    // Here data[0] is the certificate URI string from request 55.
                    Token.upload(pass,data[0]);
                }
                catch(Token.KeyException e)
                {
                    Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                }
                break;
            case FIRMAR:
                if(ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
                {
                    ArrayList<String> docs=((DocumentoFragment)adapter.getDocumentoFragment()).getDocs();
                    // Each run writes to its own subfolder named from the current time down to the
                    // second, as 14 digits in year, month, day, hour, minute, second order. Two
                    // runs within the same second share a folder.
                    SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
                    File destino=new File(Environment.getExternalStorageDirectory()+"/adsib/firmados/"+sdf.format(new Date()));
                    if(!destino.exists())
                        if(!destino.mkdirs())
                        {
                            Snackbar.make(findViewById(R.id.fab),"No se pudo crear la carpeta: "+destino,Snackbar.LENGTH_LONG).show();
                            return;
                        }
                    // In all-documents mode, blocked documents are skipped with a message.
                    // Documents whose Validar holds a url use the firmar form that carries that
                    // url and token, and the rest are signed locally into destino.
                    if(index==-1)
                    {
                        for(int i=0;i<docs.size();i++)
                        {
                            Validar val=MyApplication.getCert(docs.get(i));
                            if(val.isBloquea())
                                Snackbar.make(findViewById(R.id.fab),"El documento se encuentra bloqueado.",Snackbar.LENGTH_LONG).show();
                            else if(val.getUrl()==null)
                                firmar(destino.toString(),docs.get(i),pass,data[0]);
                            else
                                firmar(destino.toString(),docs.get(i),pass,data[0],val.getUrl(),val.getToken());
                        }
                    }
                    else
                    {
                        // Only the document at index is processed, choosing the firmar form by
                        // whether its Validar holds a url.
                        Validar val=MyApplication.getCert(docs.get(index));
                        if(val.getUrl()==null)
                            firmar(destino.toString(),docs.get(index),pass,data[0]);
                        else
                            firmar(destino.toString(),docs.get(index),pass,data[0],val.getUrl(),val.getToken());
                    }
                }
                else
                {
                    Snackbar.make(findViewById(R.id.fab),"No tiene permiso para leer el certificado.",Snackbar.LENGTH_LONG)
                            .setAction("Solicitar",new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ActivityCompat.requestPermissions(MainActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},21);
                                }
                            }).show();
                }
                break;
            case REMPLAZAR:
                try
                {
                    // After the replacement the key fragment is reopened with the same password to
                    // show the new contents.
                    Token.replace(pass,data[0]);
                    ((ClaveFragment)adapter.getClaveFragment()).abrir(pass);
                }
                catch(Token.KeyException e)
                {
                    Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                }
                break;
            case CAMBIAR:
                try
                {
                    // data[0] goes first and pass second. The fragment is reopened with pass, so
                    // pass has to be the PIN that is valid after the change.
                    Token.changePin(data[0],pass);
                    ((ClaveFragment)adapter.getClaveFragment()).abrir(pass);
                }
                catch(Token.KeyException e)
                {
                    Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void resultFirma(JSONObject result)
    {
        try
        {
            // A result carrying url is sent on to the server with its token and output file.
            // Otherwise the input is validated again together with a content URI for the signed
            // output, and the result message is shown.
            if(result.has("url"))
            {
                enviar(result.getString("url"),result.getString("token"),result.getString("out"));
            }
            else
            {
                // getUriForFile only works for an authority and path that match a FileProvider
                // declared in the manifest.
                validar(result.getString("in"),FileProvider.getUriForFile(this,"bo.gob.adsib.fido_android",new File(result.getString("out"))).toString());
                Snackbar.make(findViewById(R.id.fab),result.getString("message"),Snackbar.LENGTH_LONG).show();
            }
        }
        catch(JSONException e)
        {
            Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void resultEnviar(JSONObject result)
    {
        try
        {
            // Code 201 counts as success. Any other code shows the server's mensaje field.
            if(result.getInt("code")==201)
            {
                mensaje("El documento se firmó y envió correctamente al servidor.");
            }
            else
                Snackbar.make(findViewById(R.id.fab),result.getString("mensaje"),Snackbar.LENGTH_LONG).show();
        }
        catch(JSONException e)
        {
            Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void resultDescargar(JSONObject result)
    {
        try
        {
            // After a successful download (code 200), the file is validated through a content URI,
            // together with token and urlpost when the result carries urlpost.
            if(result.getInt("code")==200)
            {
                if(result.has("urlpost"))
                {
                    validar(FileProvider.getUriForFile(this,"bo.gob.adsib.fido_android",new File(result.getString("file"))).toString(),result.getString("token"),result.getString("urlpost"));
                }
                else
                    validar(FileProvider.getUriForFile(this,"bo.gob.adsib.fido_android",new File(result.getString("file"))).toString());
            }
            else
                Snackbar.make(findViewById(R.id.fab),result.getString("mensaje"),Snackbar.LENGTH_LONG).show();
        }
        catch(JSONException e)
        {
            Snackbar.make(findViewById(R.id.fab),e.getMessage(),Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOk()
    {
        // Closes this activity.
        finish();
    }

    @Override
    public void resultValidar(String ...data)
    {
        // "Error" in data[0] is checked first, so ("Error", message) shows the message and is
        // never treated as a pair. One value adds a document, two values call set(data[0],
        // data[1]), and three or more add data[0].
        if(data[0].equals("Error"))
            Snackbar.make(findViewById(R.id.fab),data[1],Snackbar.LENGTH_LONG).show();
        else if(data.length==1)
            ((DocumentoFragment)adapter.getDocumentoFragment()).add(data[0]);
        else if(data.length==2)
            ((DocumentoFragment)adapter.getDocumentoFragment()).set(data[0],data[1]);
        else
            ((DocumentoFragment)adapter.getDocumentoFragment()).add(data[0]);
    }

    @Override
    public void onSi(String ...data)
    {
        // Only OMITIR acts here, with data[0] as the password and data[1] as the solicitud flag
        // text passed to pregunta in the GUARDAR branch. For SALIR, a yes simply lets the user
        // continue.
        if(afterMessage==ServiceActivity.AfterMessage.OMITIR)
            ((ClaveFragment)adapter.getClaveFragment()).guardar(data[0],Boolean.parseBoolean(data[1]));
    }

    @Override
    public void onNo(String ...data)
    {
        // SALIR closes the activity. OMITIR keeps the current certificate by doing nothing.
        switch(afterMessage)
        {
            case SALIR:
                finish();
                break;
            case OMITIR:
                break;
        }
    }

    /**
     * Both paths finish in GUARDARCONFIG. passwordCompSi runs when no configuration password
     * exists yet, and passwordConf runs otherwise.
     */
    public void guardar(View view)
    {
        afterPassword=ServiceActivity.AfterPassword.GUARDARCONFIG;
        if(MyApplication.getConfigPass()==null)
            passwordCompSi();
        else
            passwordConf();
    }

    /**
     * The solicitud flag goes through the prompt as text and is parsed back in the GUARDAR branch.
     * The prompt used depends on whether a token already exists.
     */
    public void guardarClave(View view, boolean solicitud)
    {
        afterPassword=ServiceActivity.AfterPassword.GUARDAR;
        if(Token.exists())
            password(String.valueOf(solicitud));
        else
            passwordComp(String.valueOf(solicitud));
    }

    /**
     * The CSR branch needs the token password before it runs.
     */
    public void csr()
    {
        afterPassword=ServiceActivity.AfterPassword.CSR;
        password();
    }

    /**
     * Request code 55 sends the chosen X.509 file to the CERTIFICADO password step.
     */
    private void certificado()
    {
        Intent chooseFile=new Intent().setType("application/x-x509-user-cert").addCategory(Intent.CATEGORY_OPENABLE).setAction(Intent.ACTION_GET_CONTENT);
        Intent intent=Intent.createChooser(chooseFile,"Seleccionar certificado");
        startActivityForResult(intent,55);
    }

    /**
     * Opens the entry at index in an external PDF viewer and grants it read access to the URI.
     * index must be a valid list position, not -1.
     */
    public void view()
    {
        ArrayList<String> docs=((DocumentoFragment)adapter.getDocumentoFragment()).getDocs();
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(docs.get(index)),"application/pdf");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
